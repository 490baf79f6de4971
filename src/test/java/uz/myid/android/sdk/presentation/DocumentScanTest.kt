/*
 * Opens MyIdDocument directly as a passport or ID card scan, with the fake camera streaming.
 * Instead of pushing camera frames through recognition, it calls the screen's analyzer callback
 * with hand-built recognizer output. It checks that valid MRZ data opens face capture once, with
 * the document number, birth date and entry type. Bad check digits, a wrong personal number or a
 * too-recent birth date open nothing. A denied camera permission ends the screen with 102.
 */
package uz.myid.android.sdk.presentation

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import app.recognition.BarcodeProcessor
import app.recognition.TextProcessor
import appconfig.AppConfig
import camera.FakeCamera
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.text.Text
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import localization.LocaleManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.myid.android.sdk.R

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeCamera.SessionShadow::class, FakeCamera.SurfaceViewShadow::class, FakeCamera.SurfaceImageShadow::class])
class DocumentScanTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun camera() = FakeCamera.install(app)

    @After fun shutdown() { ProcessCameraProvider.getInstance(app).get().shutdownAsync(); FakeCamera.idle(5) }

    /** The scan screen as MyIdAuth's document dialog opens it (the host's createIntent set the locale up). */
    private fun open(passport: Boolean): MyIdDocument {
        // The screen is opened without createIntent, so the locale that createIntent would apply
        // is applied here.
        LocaleManager.applyLocale(app, AppConfig.locale)
        // KEY_PASSPORT_TYPE true selects the passport layout and text analyzer, and false selects
        // the ID card layout and barcode analyzer.
        val intent = Intent(app, MyIdDocument::class.java).putExtra("KEY_PASSPORT_TYPE", passport).putExtra("KEY_ENTRY_TYPE", "AUTH")
        val doc = Robolectric.buildActivity(MyIdDocument::class.java, intent).setup().get()
        FakeCamera.idle(300) { FakeCamera.streaming }
        return doc
    }

    /** ICAO 9303 check digit. */
    private fun check(s: String) = '0' + s.withIndex().sumOf { (i, c) ->
        (if (c in '0'..'9') c - '0' else if (c in 'A'..'Z') c - 'A' + 10 else 0) * intArrayOf(7, 3, 1)[i % 3]
    } % 10

    private val pinfl = "3150190012345".let { it + check(it) }

    /** A passport's two MRZ lines; [bad] moves the line-2 character at that index on by one. */
    private fun td3(birth: String = "900115", pinfl: String = this.pinfl, bad: Int = -1): List<String> {
        // Every check digit is recomputed from [birth] and [pinfl], so a changed value still
        // passes the MRZ checks and only the screen's own rules can reject it.
        val body = "AB1234567" + check("AB1234567") + "UZB" + birth + check(birth) + "M" + "310101" + check("310101") + pinfl + check(pinfl)
        var line2 = body + check(body.substring(0, 10) + body.substring(13, 20) + body.substring(21, 43))
        // Bumps the digit at [bad] modulo 10.
        if (bad >= 0) line2 = line2.replaceRange(bad, bad + 1, "${(line2[bad] - '0' + 1) % 10}")
        return listOf("P<UZBIVANOV<<IVAN".padEnd(44, '<'), line2)
    }

    /** What the text recognizer returns for [lines]: one block, a line and an element per MRZ line. */
    private fun text(lines: List<String>) = Text(lines.joinToString("\n"), listOf(Text.TextBlock(lines.joinToString("\n"), Rect(), emptyList<Any>(), "und", null,
        lines.map { Text.Line(it, Rect(), emptyList<Any>(), "und", null, listOf(Text.Element(it, Rect(), emptyList<Any>(), "und", null, 0f, 1f, emptyList<Any>())), 0f, 1f) })))

    /**
     * Robolectric removes the recorded start when it is read, so a second call returns null unless
     * another activity was started.
     */
    private fun faceScreenOpened(doc: MyIdDocument): Intent? = shadowOf(doc).nextStartedActivityForResult?.intent

    private fun extras(next: Intent) = listOf("KEY_PASSPORT_DATA", "KEY_BIRTH_DATE", "KEY_ENTRY_TYPE").map { next.getStringExtra(it) }

    @Test
    fun `passport MRZ text opens face capture once with the document number and birth date`() {
        val doc = open(passport = true)
        assertEquals(doc.getString(R.string.myid_title_passport), doc.messageView!!.text.toString())
        assertEquals(View.VISIBLE to View.GONE, doc.passportImage!!.visibility to doc.cardBackgroundView!!.visibility)
        assertTrue(FakeCamera.streaming)
        val processor = doc.mrzAnalyzer as TextProcessor
        // The same valid text arrives twice, but the assertions below require exactly one start.
        processor.onSuccess(text(td3()), 640f, 480f)
        processor.onSuccess(text(td3()), 640f, 480f)

        val next = faceScreenOpened(doc)!!
        assertEquals(MyIdFaceDetection::class.java.name, next.component!!.className)
        assertEquals(listOf("AB1234567", "15.01.1990", "AUTH"), extras(next))
        assertNull(faceScreenOpened(doc))
    }

    @Test
    fun `ID card barcode opens face capture, the card frame shows`() {
        val doc = open(passport = false)
        assertEquals(doc.getString(R.string.myid_title_id_card), doc.messageView!!.text.toString())
        assertEquals(View.GONE to View.VISIBLE, doc.passportImage!!.visibility to doc.cardBackgroundView!!.visibility)
        val line1 = "I<UZBAA7654321" + check("AA7654321") + pinfl + "<"
        val body = "050607" + check("050607") + "F" + "290908" + check("290908") + "UZB" + "<".repeat(11)
        val line2 = body + check(line1.substring(5) + body.substring(0, 7) + body.substring(8, 15) + body.substring(18))
        // A dynamic proxy answers only the raw value, format and type that Barcode asks for here.
        // Every other method returns null.
        val source = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
            when (m.name) {
                "getRawValue" -> listOf(line1, line2, "ABDULLAEVA<<MALIKA".padEnd(30, '<')).joinToString("\n")
                "getFormat" -> Barcode.FORMAT_QR_CODE
                "getValueType" -> Barcode.TYPE_TEXT
                else -> null
            }
        } as BarcodeSource
        (doc.mrzAnalyzer as BarcodeProcessor).onSuccess(listOf(Barcode(source)), 640f, 480f)

        assertEquals(listOf("AA7654321", "07.06.2005", "AUTH"), extras(faceScreenOpened(doc)!!))
    }

    @Test
    fun `a wrong check digit, personal number or too recent birth date opens nothing`() {
        val doc = open(passport = true)
        val processor = doc.mrzAnalyzer as TextProcessor
        // A birth date three days ago, in the MRZ's yyMMdd form.
        val recent = SimpleDateFormat("yyMMdd", Locale.US).format(Date(System.currentTimeMillis() - 3 * 86_400_000L))
        // Bumps the personal number's own last digit. The MRZ check digit after it is then
        // recomputed by td3.
        val wrongPinfl = pinfl.dropLast(1) + (pinfl.last() - '0' + 1) % 10
        val rejected = listOf(9, 19, 27, 43).map { td3(bad = it) } + listOf(td3(pinfl = wrongPinfl), td3(birth = recent))
        for (lines in rejected) {
            processor.onSuccess(text(lines), 640f, 480f)
            // Reading the start here also clears it, so a wrong start cannot carry over to the
            // next case.
            assertNull(lines.toString(), faceScreenOpened(doc))
        }
        // The same processor still accepts valid text after all the rejections.
        processor.onSuccess(text(td3()), 640f, 480f)
        assertEquals("AB1234567", faceScreenOpened(doc)!!.getStringExtra("KEY_PASSPORT_DATA"))
    }

    @Test
    fun `camera permission denied ends the scan with 102`() {
        // Denied before opening, so the screen asks for the permission, and the request is
        // recorded for the next lines.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val doc = open(passport = true)
        val request = shadowOf(doc).lastRequestedPermission
        doc.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(102, shadowOf(doc).resultCode)
        assertTrue(doc.isFinishing)
        // The camera never started its repeating request.
        assertFalse(FakeCamera.streaming)
    }
}

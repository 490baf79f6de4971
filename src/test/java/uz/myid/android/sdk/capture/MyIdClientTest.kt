/*
 * Drives the library the way a host app does, under Robolectric. Host registers takeUserResult in
 * onCreate and collects every listener callback. [open] builds a config for client-1, launches it
 * and returns the recorded intent. [answer] feeds a result for an intent back to the host and
 * requires exactly one callback. AppConfig is process-wide, so @After restores the locale and
 * clears the cached photo bytes.
 */
package uz.myid.android.sdk.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import appconfig.AppConfig
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.R
import uz.myid.android.sdk.presentation.MyIdAuth
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** The library as a host app drives it: createIntent, the launcher from takeUserResult, the result. */
@RunWith(RobolectricTestRunner::class)
class MyIdClientTest {

    /**
     * Registers in onCreate, before STARTED, as an AndroidX result registration requires.
     */
    class Host : FragmentActivity() {
        val got = mutableListOf<Any>()
        lateinit var launcher: ActivityResultLauncher<Intent>

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            launcher = takeUserResult(object : MyIdResultListener {
                override fun onSuccess(result: MyIdResult) { got += result }
                override fun onError(exception: MyIdException) { got += exception }
                override fun onUserExited() { got += "exited" }
            })
        }
    }

    /**
     * setup() takes the host through create, start and resume, so launches work right away.
     */
    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    /** Launches like a host app and returns the intent the library opened. */
    private fun open(build: MyIdConfig.Builder.() -> Unit): Intent {
        val config = MyIdConfig.Builder("client-1").apply(build).build()
        host.launcher.launch(MyIdClient().createIntent(host, config))
        return shadowOf(host).nextStartedActivityForResult.intent
    }

    /**
     * Every extra is read as a String. An extra of another type would come back as null.
     */
    private fun Intent.extrasMap() = extras!!.keySet().associateWith { extras!!.getString(it) }

    /** The opened screen ends with [code]: returns what the host's listener got. */
    private fun answer(code: Int, data: Intent?, opened: Intent = open { withEntryType(MyIdEntryType.FACE) }): Any {
        host.got.clear()
        shadowOf(host).receiveResult(opened, code, data)
        // single() fails if the listener was called zero times or more than once.
        return host.got.single()
    }

    /** AppConfig outlives a test in Robolectric's sandbox: leave its defaults for the next one. */
    @After
    fun restoreAppConfig() {
        AppConfig.locale = Locale("ru")
        AppConfig.cachedBytes = null
    }

    @Test
    fun hostLaunchesAndGetsTheCodeAndPhoto() {
        val opened = open {
            withPassportData("AA1234567"); withBirthDate("01.01.1990"); withPhoto(true)
        }
        assertEquals(MyIdFaceDetection::class.java.name, opened.component!!.className)
        // createIntent stores the client id in the global AppConfig.
        assertEquals("client-1", AppConfig.clientId)

        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        // The success result reads the photo from these bytes. A 3x2 PNG must come back as a 3x2
        // bitmap.
        AppConfig.cachedBytes = png.toByteArray()
        // Result code 100 with KEY_RESULT_CODE becomes MyIdResult.
        val result = answer(100, Intent().putExtra("KEY_RESULT_CODE", "code-1"), opened) as MyIdResult
        assertEquals("code-1", result.code)
        assertEquals(3 to 2, result.bitmap!!.width to result.bitmap!!.height)
    }

    @Test
    fun entryTypeAndUserDataPickTheFirstScreen() {
        val auth = MyIdEntryType.AUTH.name
        // With valid data the library skips the data entry screen and passes passport number,
        // birth date and entry type as extras.
        val valid = open { withPassportData("AA1234567"); withBirthDate("01.01.1990") }
        assertEquals(MyIdFaceDetection::class.java.name, valid.component!!.className)
        assertEquals(
            mapOf("KEY_PASSPORT_DATA" to "AA1234567", "KEY_BIRTH_DATE" to "01.01.1990", "KEY_ENTRY_TYPE" to auth),
            valid.extrasMap(),
        )

        val fiveDaysAgo = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(System.currentTimeMillis() - 5 * 86_400_000L))
        // An empty passport, an impossible date and a date only 5 days old (under the 14-day
        // minimum) all open MyIdAuth instead. That screen receives only the entry type.
        for (date in listOf("", "31.02.1990", fiveDaysAgo)) {
            val opened = open { withPassportData(if (date.isEmpty()) "" else "AA1234567"); withBirthDate(date) }
            assertEquals(date, MyIdAuth::class.java.name, opened.component!!.className)
            assertEquals(date, mapOf("KEY_ENTRY_TYPE" to auth), opened.extrasMap())
        }

        // A FACE entry opens face capture and sends no user data, even when valid data was given.
        val face = open { withPassportData("AA1234567"); withBirthDate("01.01.1990"); withEntryType(MyIdEntryType.FACE) }
        assertEquals(MyIdFaceDetection::class.java.name, face.component!!.className)
        assertEquals(mapOf("KEY_ENTRY_TYPE" to MyIdEntryType.FACE.name), face.extrasMap())
    }

    @Test
    fun resultCodesReachTheListener() {
        // cachedBytes is null here thanks to the @After reset, so the result carries no bitmap.
        assertNull((answer(100, Intent()) as MyIdResult).bitmap)

        val e101 = answer(101, Intent().putExtra("KEY_RESULT_MESSAGE", "capture failed")) as MyIdException
        assertEquals("capture failed" to 101, e101.message to e101.code)
        // For 103 the exception's code comes from KEY_RESULT_MESSAGE_CODE (7), not from the result
        // code.
        val e103 = answer(
            103,
            Intent().putExtra("KEY_RESULT_MESSAGE", "not verified").putExtra("KEY_RESULT_MESSAGE_CODE", 7),
        ) as MyIdException
        assertEquals("not verified" to 7, e103.message to e103.code)
        val e102 = answer(102, Intent()) as MyIdException
        // 102 takes its message from the permissions string resource.
        assertEquals(host.getString(R.string.myid_error_permissions) to 102, e102.message to e102.code)

        // RESULT_CANCELED, RESULT_OK and any other unhandled code such as 104 all reach
        // onUserExited.
        for (code in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK, 104)) {
            assertEquals("exited", answer(code, null))
        }
    }

    @Test
    fun openedScreenSpeaksTheChosenLanguage() {
        val titles = mapOf(MyIdLocale.RU to "Поместите лицо в овал", MyIdLocale.UZ to "Yuzingizni oval ichiga joylashtiring",
            MyIdLocale.EN to "Place your face in the oval")
        for ((locale, title) in titles) {
            val opened = open { withEntryType(MyIdEntryType.FACE); withLocale(locale) }
            // create() alone is enough for the title text to be set.
            val screen = Robolectric.buildActivity(MyIdFaceDetection::class.java, opened).create().get()
            assertEquals(title, screen.findViewById<TextView>(R.id.textFaceIdMessage).text.toString())
        }
        val auth = Robolectric.buildActivity(MyIdAuth::class.java, open { withLocale(MyIdLocale.UZ) }).create().get()
        assertEquals("Tug‘ilgan sana", auth.dateView.textTitle.text.toString())
    }
}

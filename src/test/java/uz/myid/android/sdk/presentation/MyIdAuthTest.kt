/*
 * Exercises MyIdAuth, the screen that takes a passport or personal number and a birth date. Each
 * test builds the intent with MyIdClient.createIntent from a bare FragmentActivity and starts
 * MyIdAuth from it. type appends one character at a time, shown and message read a field back, and
 * next clicks the button and returns whatever activity that started. The tests cover formatting
 * and the order of validation messages, birth dates filled from a personal number, the
 * document-type dialog, and which result codes of the document screen are passed back.
 */
package uz.myid.android.sdk.presentation

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.idverify.SelectDocTypeDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.presentation.view.InputView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MyIdAuthTest {

    private fun open(): MyIdAuth {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The config sets no entry type; the first test shows it still reaches face detection as
        // AUTH.
        val intent = MyIdClient().createIntent(host, MyIdConfig.Builder("client").build())
        return Robolectric.buildActivity(MyIdAuth::class.java, intent).setup().get()
    }

    /**
     * Appending character by character runs the mask watcher after each one, as typing would;
     * setText elsewhere changes the whole text in one edit.
     */
    private fun InputView.type(chars: String) = chars.forEach { inputView.text.append(it) }

    private val InputView.shown get() = inputView.text.toString()

    /**
     * Null whenever the message view is hidden, so assertNull means no error is shown.
     */
    private val InputView.message
        get() = findViewById<TextView>(R.id.textMessage).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * Robolectric removes the intent it returns, so each call sees only what this click started;
     * null means the click started nothing.
     */
    private fun MyIdAuth.next(): Intent? = nextButton.performClick().let { shadowOf(this).nextStartedActivity }

    @Test
    fun typedDataGoesOnToFaceDetection() {
        val auth = open()
        // Typed in lower case; the field shows it in upper case.
        auth.passportView.type("ab1234567")
        // Filling the nine passport characters moves focus to the still empty date field.
        assertEquals(true to "", auth.dateView.inputView.isFocused to auth.dateView.shown)
        auth.dateView.type("15051990")
        assertEquals("AB1234567" to "15.05.1990", auth.passportView.shown to auth.dateView.shown)
        val next = auth.next()!!
        assertEquals(
            listOf(MyIdFaceDetection::class.java.name, "AB1234567", "15.05.1990", "AUTH"),
            listOf(next.component?.className) + listOf("KEY_PASSPORT_DATA", "KEY_BIRTH_DATE", "KEY_ENTRY_TYPE").map { next.getStringExtra(it) }
        )
    }

    @Test
    fun nextShowsFirstFailingCheckAndEditingClearsIt() {
        val auth = open()
        val badData = auth.getString(R.string.myid_please_enter_valid_data)
        // With both fields empty nothing starts, and only the passport field reports because it is
        // checked first.
        assertNull(auth.next())
        val red = ContextCompat.getColor(auth, R.color.myid_color_red)
        // The error also turns the field's title red.
        assertEquals(badData to red, auth.passportView.message to auth.passportView.textTitle.currentTextColor)
        auth.passportView.type("AB12")
        // Any edit hides the message; next brings it back while the value is still too short.
        assertNull(auth.passportView.message)
        assertNull(auth.next())
        assertEquals(badData, auth.passportView.message)
        auth.passportView.type("34567")
        // 31041990 fits the mask, but April has 30 days, so the date check fails.
        auth.dateView.type("31041990")
        assertNull(auth.next())
        assertEquals(auth.getString(R.string.myid_please_enter_valid_date), auth.dateView.message)
        // A real date five days back, typed without dots, is formatted by the mask and clears the
        // message on edit, yet next still refuses it with a different message.
        auth.dateView.inputView.setText(SimpleDateFormat("ddMMyyyy", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, -5) }.time))
        assertNull(auth.dateView.message)
        assertNull(auth.next())
        assertEquals(auth.getString(R.string.myid_please_enter_person_date), auth.dateView.message)
    }

    @Test
    fun personalNumberFillsBirthDateByCenturyDigit() {
        val auth = open()
        // A 14-digit personal number fills the date from digits 2 to 7 as ddMMyy, and the first
        // digit picks the century: 3 gives 19, so 150590 becomes 15.05.1990.
        auth.passportView.type("31505900000000")
        assertEquals("31505900000000" to "15.05.1990", auth.passportView.shown to auth.dateView.shown)
        // 2 gives 18 and 6 gives 20; 7 picks no century, so the year stays two digits, as in
        // 01.01.85.
        mapOf("20101850000000" to "01.01.1885", "60101050000000" to "01.01.2005", "70101850000000" to "01.01.85").forEach { (pin, date) ->
            auth.passportView.inputView.setText(pin)
            assertEquals(pin, date, auth.dateView.shown)
        }
    }

    @Test
    fun docTypeChoicesOpenDocumentScan() {
        val auth = open()
        val titles = listOf(R.string.myid_select_doc_type, R.string.myid_id_card, R.string.myid_passport).map(auth::getString)
        // row is a child index of the dialog's root, which has a non-TextView child at 2; row 3 is
        // the passport entry and row 1 the ID card.
        listOf(3 to true, 1 to false).forEach { (row, passport) ->
            auth.passportView.findViewById<View>(R.id.buttonEnd).performClick()
            // Idling commits the dialog's fragment transaction before its view is looked up.
            ShadowLooper.idleMainLooper()
            val root = auth.supportFragmentManager.fragments.filterIsInstance<SelectDocTypeDialog>().single().requireView() as ViewGroup
            assertEquals(titles, (0 until root.childCount).mapNotNull { (root.getChildAt(it) as? TextView)?.text?.toString() })
            root.getChildAt(row).performClick()
            ShadowLooper.idleMainLooper()
            val next = shadowOf(auth).nextStartedActivity
            // The getBooleanExtra default is the opposite of the expected value, so a missing
            // extra fails.
            assertEquals(MyIdDocument::class.java.name to passport, next.component?.className to next.getBooleanExtra("KEY_PASSPORT_TYPE", !passport))
        }
    }

    @Test
    fun onlyResults100To103ArePassedBack() {
        val stay = open()
        // Codes below 100 and above 103, including the system's OK (-1) and canceled (0) codes,
        // all leave the screen open.
        listOf(99, 104, -1, 0).forEach { code ->
            stay.openDocument(true)
            // Each openDocument starts the document screen, and its result arrives with no data.
            shadowOf(stay).run { receiveResult(nextStartedActivity, code, null) }
        }
        assertFalse(stay.isFinishing)
        (100..103).forEach { code ->
            val auth = open().apply { openDocument(false) }
            val shadow = shadowOf(auth)
            shadow.receiveResult(shadow.nextStartedActivity, code, Intent().putExtra("code", code))
            // The screen finishes and passes on both the code and the intent it received.
            assertEquals(listOf(true, code, code), listOf(auth.isFinishing, shadow.resultCode, shadow.resultIntent.getIntExtra("code", 0)))
        }
    }
}

package mask

import android.widget.EditText
import app.input.InputListeners
import input.MrzInputFilter
import maskmode.MaskType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The passport and birth-date masks as MyIdAuth binds them.
 */
@RunWith(RobolectricTestRunner::class)
class MaskInputTest {

    private class Recorder : InputListeners.FieldListener {
        var last: Triple<Boolean, String, String>? = null

        override fun onFieldChanged(complete: Boolean, extractedValue: String, formattedValue: String) {
            last = Triple(complete, extractedValue, formattedValue)
        }
    }

    private val listener = Recorder()

    private fun field(primary: String, affine: List<String>) =
        EditText(RuntimeEnvironment.getApplication()).also {
            MaskInput.bind(it, primary, affine, MaskType.WHOLE_STRING, listener)
        }

    private fun passport() = field("[AA][0000000]", arrayListOf("[000][000][000][000][00]"))

    private fun date() = field("[00]{.}[00]{.}[0000]", emptyList())

    private fun EditText.type(chars: String) = chars.forEach { text.append(it) }

    private fun assertField(view: EditText, complete: Boolean, extracted: String, formatted: String) {
        assertEquals(formatted, view.text.toString())
        assertEquals(formatted.length, view.selectionEnd)
        assertEquals(Triple(complete, extracted, formatted), listener.last)
    }

    @Test
    fun passportPicksPrimaryOrAffineFormat() {
        val view = passport()
        view.setText("AB12")
        assertField(view, false, "AB12", "AB12")
        view.setText("31505900000000")
        assertField(view, true, "31505900000000", "31505900000000")
        view.setText("")
        view.type("3150590")
        assertField(view, false, "3150590", "3150590")
    }

    @Test
    fun dateInsertsAndKeepsFixedDots() {
        val view = date()
        view.type("1505")
        assertField(view, false, "15.05", "15.05")
        view.setText("01.02.2000")
        assertField(view, true, "01.02.2000", "01.02.2000")
    }

    @Test
    fun dropsCharactersThatDoNotFit() {
        val view = date()
        view.setText("15/05/1990x7")
        assertField(view, true, "15.05.1990", "15.05.1990")
        val passportView = passport()
        passportView.type("AB12345678")
        assertField(passportView, true, "AB1234567", "AB1234567")
    }

    @Test
    fun mrzFilterUpperCasesAndDropsOnPassportMask() {
        val view = passport()
        view.filters = arrayOf(MrzInputFilter())
        view.type("ab-12 345")
        assertField(view, false, "AB12345", "AB12345")
    }
}

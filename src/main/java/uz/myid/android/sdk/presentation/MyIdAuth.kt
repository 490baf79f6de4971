/*
 * Manual entry screen: the user types a document number and birth date, which are checked on Next
 * and then sent to MyIdFaceDetection. The end icon on the number field opens a document-type
 * dialog that routes instead to camera scanning in MyIdDocument. Both launched screens share
 * faceDetectionLauncher, so one rule decides when this screen closes. passportData and birthDate
 * start empty and are never assigned in this class, so Next checks whatever other code has stored
 * there.
 */
package uz.myid.android.sdk.presentation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.myid.DateInputListener
import app.myid.LocaleActivity
import app.myid.PassportInputListener
import app.idverify.SelectDocTypeDialog
import mask.MaskInput
import maskmode.MaskType
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.presentation.view.InputView
import app.util.initSentry
import app.util.isAtLeastFourteenDaysOld
import app.util.isValidBirthDate
import app.util.isValidDocumentNumber
import app.util.registerActivityLauncher
import app.util.tintColor

/**
 * Document data entry screen.
 *
 * User enters passport data and birth date, then proceeds
 * to face detection.
 */
class MyIdAuth : LocaleActivity(), SelectDocTypeDialog.DocTypeListener {

    /**
     * Lazy lookups resolve on first access, so they must not be read before setContentView in
     * onCreate.
     */
    val passportView: InputView by lazy { findViewById(R.id.inputPassport) }
    val dateView: InputView by lazy { findViewById(R.id.inputDate) }
    val nextButton: TextView by lazy { findViewById(R.id.buttonNext) }

    var passportData = ""
    var birthDate = ""

    /**
     * Only codes 100 to 103 close this screen. Any other code from face detection or document
     * scanning leaves it open so the user can try again.
     */
    val faceDetectionLauncher = registerActivityLauncher { result ->
        if (result.resultCode == 100 ||
            result.resultCode == 102 ||
            result.resultCode == 101 ||
            result.resultCode == 103
        ) {
            // Passes the child's code and data to this screen's caller unchanged.
            setResult(result.resultCode, result.data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.myid_auth_activity)
        initSentry()

        passportView.setTitleAndHint(
            getString(R.string.myid_serial_number_hint),
            getString(R.string.myid_serial_number_hint_ex)
        )
        dateView.setTitleAndHint(
            getString(R.string.myid_date_of_birth_hint),
            getString(R.string.myid_date_of_birth_hint_ex)
        )

        // This activity is the dialog's listener, so the choice returns through onPassportSelected
        // or onIdCardSelected. A failure to show the dialog is printed and otherwise ignored.
        passportView.setEndIconOnClickListener {
            try {
                val dialog = SelectDocTypeDialog()
                dialog.listener = this
                dialog.show(supportFragmentManager, dialog.tag)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }

        nextButton.setOnClickListener { onNextClicked(it) }

        // Passed to MaskInput.bind as the list of extra masks for the number field, alongside its
        // primary format.
        val maskList = arrayListOf("[000][000][000][000][00]")

        MaskInput.bind(
            passportView.inputView,
            "[AA][0000000]",
            maskList,
            MaskType.WHOLE_STRING,
            PassportInputListener(this)
        )

        MaskInput.bind(
            dateView.inputView,
            "[00]{.}[00]{.}[0000]",
            emptyList(),
            MaskType.WHOLE_STRING,
            DateInputListener(this)
        )

        dateView.setFilters(true)
        passportView.setFilters(false)
    }

    override fun onPassportSelected() {
        openDocument(true)
    }

    override fun onIdCardSelected() {
        openDocument(false)
    }

    /**
     * Priority is error, then focus, then default. A field that is focused but has an error gets
     * red.
     */
    fun updateTitleColor(view: InputView) {
        val color = when {
            view.hasError -> R.color.myid_color_red
            view.inputView.isFocused -> R.color.myid_color_app
            else -> R.color.myid_color_input
        }
        view.textTitle.tintColor(color)
    }

    /**
     * Only the first failing check shows an error. For example, a valid number with a date that
     * fails isValidBirthDate marks the date field, and the age check is never reached.
     */
    private fun onNextClicked(v: View) {
        when {
            !passportData.isValidDocumentNumber() -> passportView.setError(getString(R.string.myid_please_enter_valid_data))
            !birthDate.isValidBirthDate() -> dateView.setError(getString(R.string.myid_please_enter_valid_date))
            !birthDate.isAtLeastFourteenDaysOld() -> dateView.setError(getString(R.string.myid_please_enter_person_date))
            else -> {
                // These keys and the AUTH entry type match what MyIdDocument.onMrzFound sends, so
                // face detection gets the same extras from either route.
                val i = Intent(this, MyIdFaceDetection::class.java)
                i.putExtra("KEY_PASSPORT_DATA", passportData)
                i.putExtra("KEY_BIRTH_DATE", birthDate)
                i.putExtra("KEY_ENTRY_TYPE", MyIdEntryType.AUTH.name)
                faceDetectionLauncher.launch(i)
            }
        }
    }

    /**
     * isPassport becomes KEY_PASSPORT_TYPE, which MyIdDocument reads to choose text or barcode
     * scanning. Its result is filtered by the same 100 to 103 rule as direct face detection.
     */
    fun openDocument(isPassport: Boolean) {
        val i = Intent(this, MyIdDocument::class.java)
        i.putExtra("KEY_PASSPORT_TYPE", isPassport)
        i.putExtra("KEY_ENTRY_TYPE", MyIdEntryType.AUTH.name)
        faceDetectionLauncher.launch(i)
    }

    companion object {
        @JvmField
        var counter = 0
    }
}

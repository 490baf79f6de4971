/*
 * Handles edits of the personal number field: it clears the field's error, refreshes both title
 * colors and, for a changed value, may move focus to the date field and prefill a birth date read
 * from the digits.
 */
package app.myid

import app.input.InputListeners
import app.util.isFourteenDigits
import uz.myid.android.sdk.presentation.MyIdAuth

class PassportInputListener(private val auth: MyIdAuth) : InputListeners.FieldListener {

    override fun onFieldChanged(
        shouldMoveFocus: Boolean,
        rawValue: String,
        formattedValue: String
    ) {
        auth.passportView.setError(null)
        auth.updateTitleColor(auth.passportView)

        auth.updateTitleColor(auth.dateView)

        // Comparing with the stored value skips focus and prefill when the text is unchanged.
        if (formattedValue != auth.passportData) {
            if (shouldMoveFocus) {
                auth.dateView.requestFocus()
            }

            if (formattedValue.isFourteenDigits()) {
                auth.dateView.setText(
                    try {
                        // The first digit selects the century of the birth year
                        val century = when (formattedValue.first()) {
                            '1', '2' -> "18"
                            '3', '4' -> "19"
                            '5', '6' -> "20"
                            else -> ""
                        }
                        // For example, 31204850000000 gives century 19, day 12, month 04 and year
                        // 1985, so the date field shows 12.04.1985.
                        val day = formattedValue.substring(1, 3) // dd
                        val month = formattedValue.substring(3, 5) // mm
                        val year = century + formattedValue.substring(5, 7) // yyyy
                        "$day.$month.$year"
                    } catch (e: Throwable) {
                        ""
                    }
                )
            }
        }
        // Stored after the comparison, so the next call compares against this value.
        auth.passportData = formattedValue
    }
}

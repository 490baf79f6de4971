/*
 * On each birth-date edit, clears the field's error, refreshes both title colors and stores the
 * formatted value as the birth date.
 */
package app.myid

import app.input.InputListeners
import uz.myid.android.sdk.presentation.MyIdAuth

class DateInputListener(private val auth: MyIdAuth) : InputListeners.FieldListener {

    override fun onFieldChanged(isFull: Boolean, extractedValue: String, value: String) {
        auth.dateView.setError(null)
        auth.updateTitleColor(auth.passportView)
        auth.updateTitleColor(auth.dateView)

        auth.birthDate = value
    }
}

/*
 * Android calls filter with the typed range, and a returned string replaces that range.
 */
package input

import android.text.InputFilter
import android.text.Spanned

/**
 * Filter for the passport and personal-number field: keeps letters and digits, upper-casing the
 * letters as an MRZ holds them, and drops everything else.
 */
class MrzInputFilter : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val typed = source.subSequence(start, end).toString()
        // isLetterOrDigit keeps non-Latin letters too, uppercased; "ab-1" becomes "AB1".
        val kept = typed.filter { it.isLetterOrDigit() }.uppercase()
        // null keeps the typed text unchanged, spans included.
        return if (kept == typed) null else kept
    }
}

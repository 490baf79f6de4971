/*
 * Holds fields already cleaned by MrzResultBuilder.build, which passes them by position; only the
 * birth date is rewritten on construction.
 */
package mrz

import java.util.Calendar
import mrzdocument.DocumentStatus
import mrzdocument.DocumentType
import mrzdocument.MrzDocument

/**
 * A parsed MRZ with the validity of each of its check digits.
 *
 * @param birthDate the MRZ birth date as YYMMDD; exposed as dd.MM.yyyy.
 */
class MrzResult(
    val format: DocumentType,
    val document: MrzDocument,
    val surname: String,
    val givenName: String,
    val documentNumber: String,
    birthDate: String,
    val sex: String,
    val expiryDate: String,
    val status: DocumentStatus,
    /** The optional data without fillers: the 14-digit personal number. */
    val pinfl: String,
    val issuingState: String,
    val lastName: String,
    /** Birth date, expiry date and optional data with their check digits, fillers kept. */
    val checkedData: String,
    val rawLines: String,
    val birthDateValid: Boolean,
    val expiryDateValid: Boolean,
    val documentNumberValid: Boolean,
    val compositeValid: Boolean,
) {

    /**
     * The birth date as dd.MM.yyyy, or the given value unchanged when it is not six digits.
     */
    val birthDate: String = toDayMonthYear(birthDate)

    private fun toDayMonthYear(yymmdd: String): String {
        // A wrong length or any non-digit, such as a filler, returns the text as is.
        if (yymmdd.length != 6 || !yymmdd.all { it in '0'..'9' }) return yymmdd
        val year = yymmdd.substring(0, 2).toInt()
        // A two-digit year later than this year's can only be in the last century.
        val century = if (year > Calendar.getInstance().get(Calendar.YEAR) % 100) 1900 else 2000
        // The day comes from characters 4 to 5 and the month from 2 to 3.
        return "${yymmdd.substring(4, 6)}.${yymmdd.substring(2, 4)}.${century + year}"
    }
}

/*
 * Table checks of the String? validation extensions. Every input in a list must give the expected
 * Boolean, and each input is used as the assertion message so a failure names it.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PersonalDataValidatorTest {

    /**
     * Passing a negative n gives a date in the future.
     */
    private fun daysAgo(n: Int): String = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n) }.time)

    private fun check(expected: Boolean, values: List<String?>, rule: (String?) -> Boolean) =
        values.forEach { assertEquals("$it", expected, rule(it)) }

    @Test
    fun birthDateDocumentNumberAndPinflRules() {
        // The accepted set covers leap days in 1992 and 2000 and both ends of the 1800-2099 year
        // range.
        check(true, listOf("15.05.1990", "30.04.1990", "29.02.1992", "29.02.2000", "01.01.1800", "31.12.2099")) { it.isValidBirthDate() }
        check(false, listOf(null, "", "31.04.1990", "31.06.1990", "31.09.1990", "31.11.1990", "29.02.1990", "30.02.1992",
            "15.00.1990", "15.13.1990", "00.05.1990", "32.05.1990", "15/05/1990", "15.05.1799", "15.05.2100")) { it.isValidBirthDate() }
        check(true, listOf(daysAgo(14))) { it!!.isAtLeastFourteenDaysOld() }
        // A value that is not a date, such as "1990", gives false rather than throwing.
        check(false, listOf(daysAgo(13), daysAgo(-1), "1990")) { it!!.isAtLeastFourteenDaysOld() }
        // Accepted: two letters (either case) with seven digits, or exactly 14 digits.
        check(true, listOf("AB1234567", "ab1234567", "31505900000000")) { it!!.isValidDocumentNumber() }
        check(false, listOf("", "AB123456", "AB12345678", "A12345678", "3150590000000", "315059000000001")) { it!!.isValidDocumentNumber() }
        // The accepted and rejected 14-digit values differ only in their last digit.
        check(true, listOf("12345678901233")) { it.isValidPinfl() }
        check(false, listOf(null, "12345678901234", "1234567890123", "1234567890123A")) { it.isValidPinfl() }
    }
}

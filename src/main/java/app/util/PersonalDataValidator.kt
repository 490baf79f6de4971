/*
 * Checks user-entered personal data: a date at least fourteen days past, and a document number as
 * two letters plus seven digits or as fourteen digits. It also checks a birth date as
 * day.month.year and a fourteen-digit personal number with a weighted check digit. Each check
 * returns false instead of throwing.
 */
package app.util

import android.text.TextUtils
import java.util.GregorianCalendar
import java.util.regex.Pattern

/**
 * Expects day.month.year. Whole days are counted by truncating, e.g. 14 days 23 hours gives 14.
 * Fewer than three parts or a non-number gives false.
 */
internal fun String.isAtLeastFourteenDaysOld(): Boolean = try {
    // Parts beyond the third are ignored, so "1.2.2000.5" reads as 1.2.2000.
    val (day, month, year) = split(".")
    // GregorianCalendar months are zero-based
    val birthDay = GregorianCalendar(year.toInt(), month.toInt() - 1, day.toInt()).timeInMillis
    val currentDay = System.currentTimeMillis()
    // 86 400 000 ms per day in Long division; a future date gives a negative count and so false.
    val difference = (currentDay - birthDay) / (1000 * 60 * 60 * 24)

    difference.toInt() >= 14
} catch (e: Throwable) {
    false
}

internal fun String.isValidDocumentNumber(): Boolean = try {
    // Either "AA1234567" or "12345678901234" passes.
    matchesCardFormat() || isFourteenDigits()
} catch (e: Throwable) {
    false
}

internal fun String.matchesCardFormat(): Boolean = try {
    // The whole string must be two Latin letters then seven digits, e.g. "AA1234567".
    val pattern = Pattern.compile("[a-zA-Z]{2}[0-9]{7}")
    pattern.matcher(this).matches()
} catch (e: Throwable) {
    false
}

internal fun String.isFourteenDigits(): Boolean = try {
    // An empty string passes the digit check but fails the length check.
    TextUtils.isDigitsOnly(this) && length == 14
} catch (e: Throwable) {
    false
}

internal fun String?.isValidBirthDate(): Boolean {
    if (this == null) return false
    return try {
        val pattern =
            Pattern.compile("^(0[1-9]|1[0-9]|2[0-9]|3[0-1])/(0[1-9]|1[0-2])/(18[0-9][0-9]|19[0-9][0-9]|20[0-9][0-9])\$")
        // The regex needs slashes but split below needs dots, so only dot-separated input passes.
        val matcher = pattern.matcher(replace(".", "/"))
        // matches needs the whole string to fit, so "01.02.1990x" fails.
        if (!matcher.matches() || !matcher.reset().find()) return false

        // Splits the original dotted text, not the slash form.
        val (day, month, year) = split(".")
        // Rejects day 31 for 30-day months, with or without a leading zero on the month.
        if (isInvalidDayForMonth(day, month)) return false
        // Every month but February is done once the 31-day check passes.
        if ((month == "2" || month == "02").not()) return true

        // February 29 is allowed only in leap years (the Gregorian rule: 2000 is one, 1900 is not).
        if (!GregorianCalendar().isLeapYear(year.toInt())) {
            // In a common year February stops at 28.
            if (day == "29") return false
            if (day == "30") return false
            if (day == "31") return false
            true
        } else {
            // A leap year allows 29.
            if (day == "30") return false
            if (day == "31") return false
            true
        }
    } catch (e: Throwable) {
        false
    }
}

/**
 * Only 31 is checked here; February's upper days are handled by the caller.
 */
private fun isInvalidDayForMonth(day: String, month: String): Boolean {
    return day == "31" && (month == "4"
            || month == "6"
            || month == "9"
            || month == "11"
            || month == "04"
            || month == "06"
            || month == "09")
}

internal fun String?.isValidPinfl(): Boolean {
    if (isNullOrEmpty()) return false
    // From here the string is exactly 14 digits, so digitToInt cannot throw.
    if (!isFourteenDigits()) return false

    return try {
        // Check digit: weights 7, 3, 1 repeated over the first 13 digits, sum modulo 10
        val r0 = get(0).digitToInt() * 7
        val r1 = get(1).digitToInt() * 3
        val r2 = get(2).digitToInt() * 1
        val r3 = get(3).digitToInt() * 7
        val r4 = get(4).digitToInt() * 3
        val r5 = get(5).digitToInt() * 1
        val r6 = get(6).digitToInt() * 7
        val r7 = get(7).digitToInt() * 3
        val r8 = get(8).digitToInt() * 1
        val r9 = get(9).digitToInt() * 7
        val r10 = get(10).digitToInt() * 3
        val r11 = get(11).digitToInt() * 1
        val r12 = get(12).digitToInt() * 7
        val r13 = get(13).digitToInt()

        // Example: "12345678901233" sums to 173; 173 % 10 is 3, matching the last digit.
        val modulo = ((r0 + r1 + r2 + r3 + r4 + r5 + r6 + r7 + r8 + r9 + r10 + r11 + r12) % 10)
        modulo == r13
    } catch (e: Throwable) {
        false
    }
}

/*
 * Checks MrzParser against passport (TD3) and ID card (TD1) text. The fixtures compute every check
 * digit with the same weighting the parser is tested for, then optionally bump one chosen digit.
 * Each corruption test checks exactly which of the four validity flags go false. The last test
 * checks that text with the wrong length, document letter or case gives null.
 */
package app.mrz

import mrzdocument.DocumentType
import mrzdocument.MrzDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import mrz.MrzResult

class MrzParserTest {

    private val parser = MrzParser()

    /** ICAO 9303 check digit: weights 7, 3, 1; letters from 10, fillers 0. */
    private fun check(s: String): Char {
        // Example: "AB1" gives 10*7 + 11*3 + 1*1 = 104, so the check digit is '4'. The filler '<'
        // adds 0.
        val sum = s.withIndex().sumOf { (i, c) ->
            val value = when (c) {
                in '0'..'9' -> c - '0'
                in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            value * intArrayOf(7, 3, 1)[i % 3]
        }
        return '0' + sum % 10
    }

    /**
     * 13 digits plus their check digit, 14 characters in all.
     */
    private val pinfl = "3150190012345".let { it + check(it) }

    /** Two 44-character passport lines; [bad] shifts the check digit at that line-2 index. */
    private fun td3(bad: Int = -1): String {
        val line1 = "P<UZBIVANOV<<IVAN<PETROVICH".padEnd(44, '<')
        // Body offsets: 0-9 document number and check, 10-12 nationality, 13-19 birth date and
        // check, 20 sex, 21-27 expiry and check, 28-42 personal number with its own check digit
        // and a second one, giving 43 characters.
        val body = "AB1234567".let { it + check(it) } + "UZB" + "900115".let { it + check(it) } + "M" +
            "310101".let { it + check(it) } + pinfl + check(pinfl)
        // The composite skips nationality (10-12) and sex (20), so a changed check digit at 9, 19
        // or 27 also breaks the composite.
        val composite = body.substring(0, 10) + body.substring(13, 20) + body.substring(21, 43)
        val line2 = body + check(composite)
        return line1 + shift(line2, bad)
    }

    /** Three 30-character ID card lines; [bad] shifts the check digit at that line-2 index. */
    private fun td1(separator: String = "", bad: Int = -1): String {
        // "I<UZB" (5) + number and check (10) + personal number (14) + "<" makes 30 characters.
        val line1 = "I<UZB" + "AA7654321".let { it + check(it) } + pinfl + "<"
        // Birth date and check at 0-6, sex at 7, expiry and check at 8-14, nationality at 15-17,
        // then 11 fillers make 29 characters before the composite digit.
        val body = "050607".let { it + check(it) } + "F" + "290908".let { it + check(it) } + "UZB" +
            "<".repeat(11)
        val composite = line1.substring(5) + body.substring(0, 7) + body.substring(8, 15) + body.substring(18)
        val line2 = body + check(composite)
        val line3 = "ABDULLAEVA<<MALIKA".padEnd(30, '<')
        return listOf(line1, shift(line2, bad), line3).joinToString(separator)
    }

    private fun shift(line: String, index: Int): String {
        if (index < 0) return line
        // Increments a digit modulo 10, so '9' becomes '0'. Used only on check-digit positions,
        // which always hold digits.
        return line.replaceRange(index, index + 1, ('0' + (line[index] - '0' + 1) % 10).toString())
    }

    /** Flags in the order documentNumber, birthDate, expiryDate, composite. */
    private fun flags(result: MrzResult?) =
        listOf(result!!.documentNumberValid, result.birthDateValid, result.expiryDateValid, result.compositeValid)

    @Test
    fun `valid TD3 passport parses with every flag true`() {
        val result = parser.parse(td3())!!
        assertEquals(listOf(true, true, true, true), flags(result))
        assertEquals(DocumentType.TD3, result.format)
        assertEquals(MrzDocument.Passport, result.document)
        assertEquals("AB1234567", result.documentNumber)
        // The two-digit year "90" comes back as 1990 here, and "05" as 2005 in the TD1 test.
        assertEquals("15.01.1990", result.birthDate)
        assertEquals(pinfl, result.pinfl)
        assertEquals("IVANOV", result.surname)
        assertEquals("IVAN PETROVICH", result.givenName)
    }

    @Test
    fun `valid TD1 ID card parses with and without line breaks`() {
        // The same three lines are parsed once as 90 joined characters and once split by newlines.
        for (text in listOf(td1(), td1("\n"))) {
            val result = parser.parse(text)!!
            assertEquals(listOf(true, true, true, true), flags(result))
            assertEquals(DocumentType.TD1, result.format)
            assertEquals(MrzDocument.IdCard, result.document)
            assertEquals("AA7654321", result.documentNumber)
            assertEquals("07.06.2005", result.birthDate)
            assertEquals(pinfl, result.pinfl)
        }
    }

    @Test
    fun `bad document number check digit clears its flag and composite`() {
        // Index 9 is the document number's check digit, and that digit is also part of the
        // composite.
        assertEquals(listOf(false, true, true, false), flags(parser.parse(td3(bad = 9))))
    }

    @Test
    fun `bad birth date check digit clears its flag and composite`() {
        // Index 19 is the birth date's check digit.
        assertEquals(listOf(true, false, true, false), flags(parser.parse(td3(bad = 19))))
    }

    @Test
    fun `bad expiry date check digit clears its flag and composite`() {
        // In TD1, line-2 index 14 is the expiry date's check digit, which lies inside the 8-14
        // span of the composite.
        assertEquals(listOf(true, true, false, false), flags(parser.parse(td1(bad = 14))))
    }

    @Test
    fun `bad composite check digit clears only composite`() {
        assertEquals(listOf(true, true, true, false), flags(parser.parse(td3(bad = 43))))
    }

    @Test
    fun `text that is not an MRZ gives null`() {
        assertNull(parser.parse("not an mrz"))
        // 87 characters, one short of two 44-character lines.
        assertNull(parser.parse(td3().dropLast(1)))
        assertNull(parser.parse("V" + td3().drop(1)))
        assertNull(parser.parse(td3().lowercase()))
    }
}

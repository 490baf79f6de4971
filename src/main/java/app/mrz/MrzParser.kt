/*
 * parse(text) strips whitespace, picks the layout by length and cuts fixed-size lines. The list
 * overload then checks characters and shape and hands off to parseTd3 or parseTd1. These copy
 * fixed positions and check digits into one MrzResultBuilder, whose build yields the result. From
 * the text overload any failure surfaces as null.
 */
package app.mrz

import mrz.MrzParserOptions
import mrz.MrzResult
import mrz.MrzResultBuilder
import mrzdocument.DocumentType
import mrzdocument.MrzDocument
import mrzdocument.MrzParseException
import mrzutil.MrzStringUtils

/**
 * Parses ICAO 9303 TD3 (passport) and TD1 (ID card) MRZ text.
 */
class MrzParser : mrz.MrzParser {

    /**
     * Parses MRZ text, ignoring whitespace and line breaks: 88 characters are read as TD3,
     * 90 as TD1.
     *
     * @return the parsed MRZ, or null when the text is not an MRZ.
     */
    fun parse(text: String): MrzResult? {
        val mrz = text.replace(Regex("\\s"), "")
        val lines = when (mrz.length) {
            // Example: 88 characters become two 44-character lines; a 90-character text starting
            // with P still fails the shape test later.
            88 -> mrz.chunked(44)
            90 -> mrz.chunked(30)
            else -> return null
        }
        // Any exception, including MrzParseException from a bad check digit character, becomes
        // null here.
        return try {
            parse(lines, MrzParserOptions())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parses two 44-character (TD3) or three 30-character (TD1) lines.
     *
     * @throws MrzParseException when the lines are not an MRZ of either format.
     */
    override fun parse(lines: List<String>, options: MrzParserOptions): MrzResult {
        // Lowercase or punctuation anywhere rejects the text, so recognised text must already be
        // uppercase.
        if (lines.any { !it.matches(Regex("[A-Z0-9<]+")) }) throw MrzParseException()
        val builder = MrzResultBuilder(options)
        when {
            lines.size == 2 && lines.all { it.length == 44 } && lines[0][0] == 'P' -> parseTd3(lines, builder)
            lines.size == 3 && lines.all { it.length == 30 } && lines[0][0] in "IAC" -> parseTd1(lines, builder)
            else -> throw MrzParseException()
        }
        builder.rawLines = lines.joinToString("\n")
        return builder.build()
    }

    private fun parseTd3(lines: List<String>, builder: MrzResultBuilder) {
        val (line1, line2) = lines
        builder.format = DocumentType.TD3
        builder.document = MrzDocument.Passport
        builder.issuingState = line1.substring(2, 5)
        setNames(line1.substring(5, 44), builder)
        // Trimming trailing fillers does not change the check result, since fillers weigh 0 in the
        // sum.
        builder.documentNumber = line2.substring(0, 9).trimEnd('<')
        builder.documentNumberCheck = digit(line2[9])
        builder.birthDate = line2.substring(13, 19)
        builder.birthDateCheck = digit(line2[19])
        builder.sex = line2.substring(20, 21)
        builder.expiryDate = line2.substring(21, 27)
        builder.expiryDateCheck = digit(line2[27])
        // Personal number; its check digit may be '<' when the field is all fillers.
        builder.optionalData = line2.substring(28, 42)
        builder.optionalDataCheck = digit(line2[42], fillerAllowed = true)
        // Document number with check, birth date with check, then expiry and optional data with
        // their checks; nationality at 10 to 12 and sex at 20 are left out.
        builder.compositeData =
            line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 43)
        builder.compositeCheck = digit(line2[43])
    }

    private fun parseTd1(lines: List<String>, builder: MrzResultBuilder) {
        val (line1, line2, line3) = lines
        builder.format = DocumentType.TD1
        builder.document = MrzDocument.IdCard
        builder.issuingState = line1.substring(2, 5)
        builder.documentNumber = line1.substring(5, 14).trimEnd('<')
        builder.documentNumberCheck = digit(line1[14])
        // TD1 optional data has no check digit of its own, so optionalDataCheck stays 0.
        builder.optionalData = line1.substring(15, 30)
        builder.birthDate = line2.substring(0, 6)
        builder.birthDateCheck = digit(line2[6])
        builder.sex = line2.substring(7, 8)
        builder.expiryDate = line2.substring(8, 14)
        builder.expiryDateCheck = digit(line2[14])
        builder.compositeData = line1.substring(5, 30) + line2.substring(0, 7) + line2.substring(8, 15) +
            line2.substring(18, 29)
        builder.compositeCheck = digit(line2[29])
        setNames(line3, builder)
    }

    /**
     * Splits the name field at the first "<<" into surname and given names.
     */
    private fun setNames(field: String, builder: MrzResultBuilder) {
        // With limit 2, "IVANOV<<IVAN<<<<" gives surname "IVANOV" and given name "IVAN" after
        // clean, and any later "<<" stays in the given part; the surname is cleaned only in build.
        val parts = field.split("<<", limit = 2)
        builder.surname = parts[0]
        builder.givenName = MrzStringUtils.clean(parts.getOrElse(1) { "" })
    }

    /**
     * The value of a check digit; '<' counts as 0 only where [fillerAllowed].
     */
    private fun digit(c: Char, fillerAllowed: Boolean = false): Int = when {
        c in '0'..'9' -> c - '0'
        c == '<' && fillerAllowed -> 0
        else -> throw MrzParseException()
    }
}

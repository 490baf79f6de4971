/*
 * MrzParser fills the public fields with raw slices, fillers included, and calls build once. build
 * cleans the text fields for display and assembles checkedData from the raw values. It runs
 * isCheckDigitValid on birth date, expiry date, document number and composite data, then passes
 * everything to MrzResult by position.
 */
package mrz

import mrzdocument.DocumentStatus
import mrzdocument.DocumentType
import mrzdocument.MrzDocument
import mrzdocument.MrzParseException
import mrzutil.MrzPatterns
import mrzutil.MrzStringUtils

/**
 * Collects raw MRZ fields and turns them into an MrzResult with check-digit validity.
 */
internal class MrzResultBuilder(opt: MrzParserOptions) {

    /**
     * The `format` of a document this result represents.
     */
    var format: DocumentType? = null

    /**
     * A {@link MrzDocument} for a document this result represents.
     *
     * @see MrzDocument
     */
    var document: MrzDocument? = null
    /**
     * Raw name part with single fillers; build turns them into spaces.
     */
    var surname = ""
    /**
     * Passed to the result unchanged, so the caller must clean it first, as MrzParser does.
     */
    var givenName = ""
    var documentNumber: String = ""
    /**
     * Check digits default to 0, so an unset one is validated against 0.
     */
    var documentNumberCheck = 0
    var birthDate: String = ""
    var birthDateCheck = 0
    var sex: String = ""
    var expiryDate: String = ""
    var expiryDateCheck = 0
    /**
     * MrzParser never sets it, so its results carry Unknown.
     */
    var status: DocumentStatus = DocumentStatus.Unknown

    var optionalData: String = ""
    var optionalDataCheck = 0
    var issuingState: String = ""
    var lastName: String = ""
    /**
     * Concatenation of the ranges covered by the composite check digit, set per format by
     * MrzParser.
     */
    var compositeData: String = ""
    var compositeCheck = 0
    /**
     * Lines joined with newlines, kept unparsed.
     */
    var rawLines: String = ""

    /**
     * Validate the given input against the check digit provided.
     *
     * @param input the input to be checked.
     *
     * @param checkDigit the check digit to check the input against.
     *
     * @return true when the check digit does equal the check digit Otherwise false.
     */
    fun isCheckDigitValid(input: String, checkDigit: Int): Boolean {
        // Weights repeat 7, 3, 1 along the input.
        val weight = intArrayOf(7, 3, 1)
        var result = 0
        // Weights go by index, so the first character always weighs 7.
        for (i in input.indices) {
            val c = input[i]
            // Letters count from 10, digits as themselves, anything else (fillers) as 0
            val charValue = when (c) {
                in 'A'..'Z' -> c - 'A' + 10
                in '0'..'9' -> c - '0'
                else -> 0
            }
            // For "520727": 35+6+0+49+6+7 = 103, so the expected digit is 3.
            result += charValue * weight[i % 3]
        }
        // An empty input sums to 0 and only matches check digit 0.
        return checkDigit == result % 10
    }

    /**
     * Build an `MrzResult` based on the current data provided to this builder.
     *
     * @return an `MrzResult` representing the provided data, together with
     * the validity of each check digit.
     *
     * @throws MrzParseException when the format or the document is missing.
     */
    fun build(): MrzResult {
        // Both format and document must be set before building.
        val format = format ?: throw MrzParseException()
        // A missing document throws even when format is set; MrzParser sets both before building.
        val document = document ?: throw MrzParseException()
        // Arguments are positional, so their order must follow MrzResult's constructor; the
        // cleaned optional data lands in pinfl, for example.
        return MrzResult(
            format,
            document,
            MrzStringUtils.clean(surname),
            givenName,
            documentNumber,
            MrzStringUtils.clean(birthDate),
            MrzStringUtils.clean(sex),
            MrzStringUtils.cleanWith(
                expiryDate,
                MrzPatterns.expiryDate,
            ),
            status,
            MrzStringUtils.cleanWith(
                optionalData,
                MrzPatterns.optionalData,
            ),
            MrzStringUtils.clean(issuingState),
            MrzStringUtils.clean(lastName),
            buildString {
                // Uses the uncleaned fields, so filler characters stay in this concatenation.
                append(birthDate)
                // An Int check digit appends as its decimal character, e.g. 3 gives "3".
                append(birthDateCheck)
                append(expiryDate)
                append(expiryDateCheck)
                append(optionalData)
                append(optionalDataCheck)
            },
            rawLines,
            isCheckDigitValid(birthDate, birthDateCheck),
            isCheckDigitValid(expiryDate, expiryDateCheck),
            isCheckDigitValid(documentNumber, documentNumberCheck),
            isCheckDigitValid(
                compositeData,
                compositeCheck,
            ),
        )
    }
}

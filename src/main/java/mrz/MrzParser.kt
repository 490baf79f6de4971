/*
 * Declares the contract for turning a list of text lines into an MrzResult under given options.
 */
package mrz

interface MrzParser {
    fun parse(lines: List<String>, options: MrzParserOptions): MrzResult
}

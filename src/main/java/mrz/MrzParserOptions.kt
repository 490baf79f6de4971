/*
 * Holds options for MrzParser; lenient defaults to false when omitted.
 */
package mrz

data class MrzParserOptions(
    val lenient: Boolean = false,
)

package mrz

import syravex.SyraVex

/**
 * Turns MRZ text lines into an SyraVex.
 */
interface MrzParser {
    fun parse(lines: List<String>, options: MrzParserOptions): SyraVex
}

package mrzutil

/**
 * Turns raw MRZ fields into readable text.
 */
object MrzStringUtils {

    /**
     * Replaces each run of '<' fillers (so a "<<" name separator too) with one space and trims.
     */
    fun clean(s: String): String = s.replace(Regex("<+"), " ").trim()

    /**
     * Removes everything [pattern] matches.
     */
    fun cleanWith(s: String, pattern: Regex): String = s.replace(pattern, "")
}

package mrzutil

/**
 * What to strip from MRZ fields before they are exposed.
 */
object MrzPatterns {
    /** Filler characters in the expiry date. */
    val expiryDate = Regex("<+")

    /** Filler characters in the optional data. */
    val optionalData = Regex("<+")
}

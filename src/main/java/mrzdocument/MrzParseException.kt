package mrzdocument

/**
 * Thrown when text cannot be read as an MRZ.
 */
class MrzParseException : Exception()

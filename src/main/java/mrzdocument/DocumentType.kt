package mrzdocument

/**
 * ICAO 9303 MRZ formats.
 */
enum class DocumentType {
    /** Three lines of 30 characters (ID cards). */
    TD1,

    /** Two lines of 44 characters (passports). */
    TD3,
}

/*
 * Its only constant is Unknown, which MrzResultBuilder uses as default.
 */
package mrzdocument

/**
 * Status of a parsed document; the MRZ alone does not tell it.
 */
enum class DocumentStatus {
    Unknown,
}

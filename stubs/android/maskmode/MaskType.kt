/*
 * A small stand-in for an input-mask library that no registry serves, written from its callers:
 * the one mask mode MyIdAuth passes to MaskInput.bind.
 */
package maskmode

/**
 * How MaskInput chooses between the primary format and the affine ones.
 */
enum class MaskType {
    /** The format that fits the whole typed text best wins; ties go to the primary format. */
    WHOLE_STRING
}

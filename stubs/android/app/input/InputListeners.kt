/*
 * A small stand-in for an input-mask library that no registry serves, written from its callers:
 * the listener that PassportInputListener and DateInputListener implement.
 */
package app.input

/**
 * Listeners that MaskInput reports to.
 */
object InputListeners {

    /**
     * Called after every edit of a masked field, once the field shows the formatted text.
     */
    interface FieldListener {

        /**
         * [complete] is true when every slot of the chosen format is filled. [extractedValue] holds
         * the typed characters plus the format's fixed `{x}` characters; [formattedValue] is the
         * text shown in the field.
         */
        fun onFieldChanged(complete: Boolean, extractedValue: String, formattedValue: String)
    }
}

/*
 * A small stand-in for an input-mask library that no registry serves, written from its callers:
 * MyIdAuth binds the passport and birth-date fields with MaskInput.bind.
 */
package mask

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.widget.EditText
import app.input.InputListeners
import maskmode.MaskType

/**
 * Keeps an EditText formatted by a mask and reports every edit to a listener.
 */
object MaskInput {

    /**
     * Every edit, typed or from setText, rewrites [editText] to the formatted text of the chosen
     * format, puts the cursor at the end and then calls [listener].
     */
    fun bind(
        editText: EditText,
        primaryFormat: String,
        affineFormats: List<String>,
        maskType: MaskType,
        listener: InputListeners.FieldListener
    ) {
        val masks = (listOf(primaryFormat) + affineFormats).map { Mask(it) }

        editText.addTextChangedListener(object : TextWatcher {

            // Set while the watcher rewrites the text, so the nested change is ignored.
            private var formatting = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                val result = when (maskType) {
                    MaskType.WHOLE_STRING -> Mask.best(masks, s)
                }
                if (s.toString() != result.formatted) {
                    formatting = true
                    try {
                        s.replace(0, s.length, result.formatted)
                    } finally {
                        formatting = false
                    }
                }
                // The cursor always goes to the end of the text, whereas input-mask keeps it where
                // the edit happened.
                Selection.setSelection(s, s.length)
                listener.onFieldChanged(result.complete, result.extracted, result.formatted)
            }
        })
    }
}

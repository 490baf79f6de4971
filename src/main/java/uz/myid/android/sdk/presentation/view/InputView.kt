/*
 * Compound input field that inflates a layout with a title, an input box, a message line and an
 * end button. On each global layout pass it keeps the input offset down by half the title's
 * height. Callers set the title and hint, error state or message, text, an end action and the
 * input restrictions. Both error setters keep hasError in step.
 */
package uz.myid.android.sdk.presentation.view

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import input.MrzInputFilter
import app.util.background
import app.util.tintColor
import app.util.visibility
import app.util.visible
import uz.myid.android.sdk.R

class InputView : FrameLayout {

    constructor(context: Context) : super(context) {
        // Reading textTitle here forces the lazy inflation, and the listener then realigns the
        // input on every global layout pass.
        textTitle.viewTreeObserver.addOnGlobalLayoutListener { alignInputWithTitle() }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Same listener registration as the one-argument constructor.
        textTitle.viewTreeObserver.addOnGlobalLayoutListener { alignInputWithTitle() }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        // Same listener registration as the one-argument constructor.
        textTitle.viewTreeObserver.addOnGlobalLayoutListener { alignInputWithTitle() }
    }
    
    /**
     * Inflates into this FrameLayout as root, so the returned view is this and the lookups below
     * search the inflated children.
     */
    private val view by lazy { View.inflate(context, R.layout.myid_input_view, this) }

    val inputView: EditText by lazy { view.findViewById(R.id.inputView) }
    val textTitle: TextView by lazy { view.findViewById(R.id.textTitle) }
    private val textMessage: TextView by lazy { view.findViewById(R.id.textMessage) }
    private val buttonEnd: ImageButton by lazy { view.findViewById(R.id.buttonEnd) }

    /**
     * Both setError overloads write this flag; it is true only while an error is recorded.
     */
    var hasError = false

    // Moves the input down by half of the title's measured height
    private fun alignInputWithTitle() {
        // Re-run on every global layout pass, so the margin tracks the title's current height: a
        // 40 px title gives a 20 px top margin. Setting unchanged params would request another
        // layout pass, and so on without end.
        val topMargin = textTitle.measuredHeight / 2
        val params = inputView.layoutParams as ViewGroup.MarginLayoutParams
        if (params.topMargin == topMargin) return
        // This also resets the left, right and bottom margins to zero, overriding any margins set
        // in the layout.
        params.setMargins(0, topMargin, 0, 0)
        inputView.layoutParams = params
    }

    fun setError(inputError: Boolean) {
        // Only records the flag; the title tint, the background and the message keep their current
        // state.
        hasError = inputError
    }

    fun setTitleAndHint(title: String, hint: String) {
        textTitle.text = title
        inputView.hint = hint
        // A null literal resolves to the String? overload, since Boolean cannot be null, so this
        // clears any error styling and message.
        setError(null)
    }

    fun setError(message: String? = null) {
        // A null or empty message means no error: for example, "" hides the message and restores
        // the normal colors.
        hasError = !message.isNullOrEmpty()
        val pair = if (hasError) {
            R.color.myid_color_red to R.drawable.myid_background_input_error
        } else {
            R.color.myid_color_input to R.drawable.myid_background_input
        }

        textTitle.tintColor(pair.first)
        inputView.background(pair.second)
        textMessage.visibility(hasError)
        // The text is emptied when there is no error, so old text does not show up again when the
        // message next becomes visible.
        textMessage.text = message.orEmpty()
    }

    fun setText(text: String) {
        val factory = Editable.Factory.getInstance()
        val editable = factory.newEditable(text)

        inputView.text = editable
    }

    fun setEndIconOnClickListener(onEndAction: () -> Unit) {
        // Each call shows the button and replaces its previous click listener.
        buttonEnd.visible()
        buttonEnd.setOnClickListener { onEndAction() }
    }

    fun setFilters(isDate: Boolean) {
        if (isDate) {
            inputView.inputType = InputType.TYPE_CLASS_NUMBER
            // Typed characters are limited to digits and a dot; the filters array is left
            // unchanged.
            inputView.keyListener = DigitsKeyListener.getInstance("0123456789.")
        } else {
            // This replaces all existing filters; a key listener and input type set by an earlier
            // date call stay in place.
            inputView.filters = arrayOf(MrzInputFilter())
        }
    }
}

/*
 * View helpers for screens built in code: dp to pixel conversion, and a TextView preset with the
 * library font, black text and 16 sp. Also shortcuts for visibility, background, text color and
 * dimming.
 */
package app.util

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import uz.myid.android.sdk.R

/**
 * Truncates toward zero, e.g. 10 dp at density 2.625 gives 26 px.
 */
fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

fun Context.createStyledTextView() = TextView(this).apply {
    setTypeface(ResourcesCompat.getFont(context, R.font.myid_regular))
    // Drops the font's extra top and bottom padding so the text sits flush with the view bounds.
    includeFontPadding = false
    isAllCaps = false
    tintColor(R.color.myid_color_black)
    // This size is in sp, so it follows the user's font scale.
    textSize = 16f
}

/** Shows the view, or removes it from the layout. */
fun View.visibility(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.visible() = visibility(true)

fun View.background(res: Int) = setBackgroundResource(res)

fun TextView.tintColor(colorRes: Int) = setTextColor(ContextCompat.getColor(context, colorRes))

/** Dims the screen while the photo is taken. */
fun ConstraintLayout.dim() {
    // Alpha applies to the layout and all its children together.
    alpha = 0.5f
}

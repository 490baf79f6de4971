package app.util

import android.content.Context
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import uz.myid.android.sdk.R

/**
 * Truncates toward zero, e.g. 10 dp at density 2.625 gives 26 px.
 */
fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

fun Context.createStyledTextView() = TextView(this).apply {
    setTypeface(ResourcesCompat.getFont(context, R.font.myid_regular))
    includeFontPadding = false
    isAllCaps = false
    ViewStyler.setTextColor(this, R.color.myid_color_black)
    // This size is in sp, so it follows the user's font scale.
    textSize = 16f
}

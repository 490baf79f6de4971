package app.core

import android.content.Context
import android.view.ViewGroup
import app.util.dpToPx

/**
 * Layout params for views built in code.
 */
object LayoutParamsFactory {

    /** Full width, height of the content. */
    fun matchAndWrap(context: Context) =
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /** [size] dp in pixels; MATCH_PARENT and WRAP_CONTENT pass unchanged. */
    fun size(context: Context, size: Int) = if (size < 0) size else context.dpToPx(size)
}

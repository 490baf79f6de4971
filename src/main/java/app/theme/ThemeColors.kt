/*
 * Shared constants: a 480x640 portrait size, its swapped 640x480 landscape form, and two colors.
 */
package app.theme

import android.graphics.Color
import android.util.Size

internal object ThemeColors {

    private val size = Size(480, 640)
    private val sizeForLandscape = Size(640, 480)

    val sizePortrait: Size
        get() = size
    val sizeLandscape: Size
        get() = sizeForLandscape
    /**
     * Both colors are parsed from hex once, when the object is first used.
     */
    val errorColor: Int = Color.parseColor("#EF5350")
    val successColor: Int = Color.parseColor("#66BB6A")
}

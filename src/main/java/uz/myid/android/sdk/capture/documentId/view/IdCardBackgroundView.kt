/*
 * Darkens the whole view with a translucent black mask and cuts a rounded rectangle out of its
 * centre, then outlines that opening in gray. The opening's size is worked out from the view's
 * current width, height and screen orientation each time the view draws. The mask, the cut-out and
 * the outline are all drawn into one offscreen layer, which is composited back onto the canvas
 * when it is restored.
 */
package uz.myid.android.sdk.capture.documentId.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import uz.myid.android.sdk.R

class IdCardBackgroundView : View {
    private val strokePaint =
        Paint().apply {
            color =
                ResourcesCompat.getColor(
                    resources,
                    R.color.myid_color_gray_500,
                    null,
                )
            alpha = 255
            // The stroke is centred on the box edge, so about 4 px of it falls inside the opening
            // and about 4 px outside.
            strokeWidth = 8F
            style =
                Paint.Style.STROKE
        }
    private val maskPaint =
        Paint().apply {
            isAntiAlias = true
            color =
                ResourcesCompat.getColor(
                    resources,
                    R.color.myid_color_black,
                    null,
                )
            // At 180 of 255 the mask is roughly 70% opaque, so content behind the view stays
            // faintly visible.
            alpha = 180
        }
    private val clearPaint =
        Paint().apply {
            style =
                Paint.Style.FILL
            // CLEAR makes every pixel this paint covers fully transparent, whatever its colour or
            // alpha, so it acts as an eraser.
            xfermode =
                PorterDuffXfermode(
                    PorterDuff.Mode.CLEAR,
                )
        }

    constructor(
        context: Context,
    ) : super(context)

    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr)

    /**
     * A new rectangle is built on each read, centred in the view: 80% of the width by 40% of the
     * height in portrait, and 40% by 70% otherwise. For example, a 1080x1920 portrait view gives
     * an 864x768 box from (108, 576) to (972, 1344).
     */
    private val barcodeReticleBox: RectF
        get() {
            val isPortrait =
                context.resources.configuration.orientation ==
                        Configuration.ORIENTATION_PORTRAIT
            val width = width.toFloat()
            val height = height.toFloat()
            val boxWidth = width * (if (isPortrait) 80 else 40) / 100
            val boxHeight = height * (if (isPortrait) 40 else 70) / 100

            // Left, top, right, bottom.
            return RectF(
                width / 2 - boxWidth / 2,
                height / 2 - boxHeight / 2,
                width / 2 + boxWidth / 2,
                height / 2 + boxHeight / 2,
            )
        }

    override fun onDraw(canvas: Canvas) {
        // Read once here because the getter allocates and recomputes the box on every access.
        val barcodeReticleBox = barcodeReticleBox

        // The offscreen layer lets the CLEAR draw below erase only the mask just drawn into it.
        // When the layer is composited back, the hole shows whatever lies underneath.
        val saveLayer =
            canvas.saveLayer(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                null,
            )
        canvas.drawRect(
            0f,
            0f,
            canvas.width.toFloat(),
            canvas.height.toFloat(),
            maskPaint,
        )
        // This must come after the mask and before the outline; otherwise it would have nothing to
        // erase or would erase the outline.
        canvas.drawRoundRect(
            barcodeReticleBox,
            24f,
            24f,
            clearPaint,
        )
        canvas.drawRoundRect(
            barcodeReticleBox,
            24f,
            24f,
            strokePaint,
        )
        canvas.restoreToCount(saveLayer)
    }
}

/*
 * Draws a colored ring inset 8 dp from the view's side edges and judges a detected face box
 * against it. checkDetection works out three flags and passes them to a callback: whether the box
 * fits inside the ring's bounds, and whether its height is too small or too large for the view.
 * The size thresholds depend on progress. setFaceIsSuccess switches the ring between the success
 * and error colors and redraws it only when the state changes.
 */
package faceoverlay

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.theme.ThemeColors
import app.util.dpToPx

class FaceRingView(context: Context) : View(context) {
    private var color: Int = ThemeColors.errorColor

    /**
     * Half the width minus 8 dp. If 8 dp is taken as 24 px, a width of 1080 gives 540 − 24 = 516.
     */
    private val radius: Float
        get() {
            val centerX = (width / 2).toFloat()
            return centerX - context.dpToPx(8)
        }

    private var isErrorShown: Boolean = true

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            val centerX = canvas.width / 2
            val centerY = canvas.height / 2

            val paint = Paint()
            paint.color = color
            paint.alpha = 255
            paint.strokeWidth = 8f
            paint.style = Paint.Style.STROKE

            canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), radius, paint)
        }
        super.onDraw(canvas)
    }

    fun checkDetection(
        detectionBox: RectF,
        progress: Int,
        block: (Boolean, Boolean, Boolean) -> Unit
    ) {
        val detectionTop = detectionBox.top
        val detectionRight = detectionBox.right
        val detectionBottom = detectionBox.bottom
        val detectionLeft = detectionBox.left

        val isPortrait =
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val circleTop = (height / 2).toFloat() - radius
        val circleBottom = (height / 2).toFloat() + radius
        val circleRight = width - context.dpToPx(8)
        val circleLeft = context.dpToPx(8)

        // Outside portrait the box always counts as in range. In portrait, any edge that crosses
        // the square around the ring fails.
        val isFaceInRange =
            !(isPortrait && (detectionTop < circleTop || detectionBottom > circleBottom || detectionLeft < circleLeft || detectionRight > circleRight))

        val faceBoxRatio: Float = detectionBox.height() / height

        // While progress is 1 or 2, the accepted band of height ratios widens to 0.65–0.95,
        // compared with 0.7–0.9 otherwise. For example, a ratio of 0.68 passes only at progress 1
        // or 2.
        val isSmall = if (progress in 1..2) faceBoxRatio <= 0.65f else faceBoxRatio <= 0.7f
        val isTooClose = if (progress in 1..2) faceBoxRatio >= 0.95f else faceBoxRatio >= 0.9f

        block(isFaceInRange, isSmall, isTooClose)
    }

    fun setFaceIsSuccess(status: Boolean) {
        // The two guards drop calls that repeat the current state, so a redraw happens only on a
        // change.
        if (isErrorShown && !status) {
            return
        }
        if (!isErrorShown && status) {
            return
        }
        this.isErrorShown = !status
        this.color = if (status) ThemeColors.successColor else ThemeColors.errorColor
        postInvalidate()
    }
}

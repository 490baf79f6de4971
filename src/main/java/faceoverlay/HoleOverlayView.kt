/*
 * Paints an opaque white mask over the whole view and cuts a transparent circle from its center,
 * with the same radius as FaceRingView's ring. Drawing happens in an offscreen layer, so the CLEAR
 * mode erases only the white just drawn and not the pixels beneath the view.
 */
package faceoverlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.util.dpToPx
import uz.myid.android.sdk.R

class HoleOverlayView(context: Context) : View(context) {
    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2
        val centerY = height / 2
        val radius = centerX - context.dpToPx(8)

        val count: Int = canvas.saveLayer(
            0F, 0F, width.toFloat(),
            height.toFloat(), null
        )

        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = ResourcesCompat.getColor(resources, R.color.myid_color_white, null)
        paint.alpha = 255
        canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), paint)
        // Punch a transparent circle out of the white layer
        paint.style = Paint.Style.FILL
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), radius.toFloat(), paint)

        paint.xfermode = null
        // Restoring to the saved count composites the punched mask back onto the view's canvas.
        canvas.restoreToCount(count)

        super.onDraw(canvas)
    }
}

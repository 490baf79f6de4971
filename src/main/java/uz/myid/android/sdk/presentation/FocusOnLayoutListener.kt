/*
 * Waits until a view has a positive measured width and height, then asks the camera to autofocus
 * and auto-expose at the centre of the frame, with the request cancelled after 3 seconds. It
 * unregisters itself at that point, so each registration sends at most one request; a null camera
 * sends none.
 */
package uz.myid.android.sdk.presentation

import android.view.View
import android.view.ViewTreeObserver
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import java.util.concurrent.TimeUnit

class FocusOnLayoutListener(
    val view: View,
    val cam: Camera?
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val w = view.measuredWidth
        val h = view.measuredHeight

        if (w > 0 && h > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)

            // A 1×1 factory makes (0.5, 0.5) the surface centre whatever the view's pixel size.
            val point = SurfaceOrientedMeteringPointFactory(1.0f, 1.0f)
                .createPoint(0.5f, 0.5f)

            try {
                val action = FocusMeteringAction.Builder(
                    point,
                    FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
                ).setAutoCancelDuration(3, TimeUnit.SECONDS).build()

                cam?.cameraControl?.startFocusAndMetering(action)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}

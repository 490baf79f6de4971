/*
 * Runs as a timer task that, on each tick, cancels the view's previous coroutine if it is still
 * active and launches a new one on the main thread. Each launch either raises the view's progress
 * counter and shows the hold-steady message, or, once progress has reached 2, resets the view,
 * clears the status and tells the camera listener that capture closed.
 */
package faceoverlay

import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.faceId.FaceGraphicView

class FaceCheckTask(private val view: FaceGraphicView) : TimerTask() {
    override fun run() {
        val context = view.context

        try {
            if (view.job?.isActive == true) {
                view.job?.cancel()
            }
        } catch (e: Throwable) {
            view.updateStatus()
        }

        view.job = CoroutineScope(Dispatchers.Main).launch {
            try {
                // After the face has been held steady long enough, finish the capture
                if (view.progress == 2) {
                    view.reset()
                    view.updateStatus("", true)
                    view.cameraListener?.onClosed()
                    return@launch
                }

                // Starting from 0 with a 1000 ms period, the ticks at 0 s and 1 s raise progress
                // to 1 and 2, and the tick at 2 s ends capture.
                view.progress += 1
                view.updateStatus(context.getString(R.string.myid_title_hold_steady), true)
            } catch (e: Throwable) {
                view.updateStatus()
            }
        }
    }
}

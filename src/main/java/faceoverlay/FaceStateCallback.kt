/*
 * Serves as a (Boolean, Boolean, Boolean) callback with the same shape as
 * FaceRingView.checkDetection's block. It combines the three geometry flags with the face's
 * frontal and eye-open checks to choose one status message. The checks run in a fixed order and
 * stop at the first failure, so the size messages take precedence over the position, pose and eye
 * messages. When every check passes, it schedules FaceCheckTask once per second, starting
 * immediately.
 */
package faceoverlay

import com.google.mlkit.vision.face.Face
import java.util.Timer
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.faceId.FaceGraphicView

class FaceStateCallback(private val view: FaceGraphicView, private val face: Face) :
    (Boolean, Boolean, Boolean) -> Unit {
    override fun invoke(isFaceInRange: Boolean, isSmall: Boolean, isTooClose: Boolean) {
        val isFaceFrontal = view.isFaceFrontal(face)
        val isLeftEyeOpen = view.isLeftEyeOpen(face)
        val isRightEyeOpen = view.isRightEyeOpen(face)

        if (isSmall) {
            view.updateStatus(view.context.getString(R.string.myid_title_face_zoom_out))
            return
        }

        if (isTooClose) {
            view.updateStatus(view.context.getString(R.string.myid_title_face_zoom_in))
            return
        }

        if (!isFaceInRange) {
            view.updateStatus()
            return
        }

        if (!isFaceFrontal) {
            view.updateStatus(view.context.getString(R.string.myid_title_face_head_rotation))
            return
        }

        if (!isLeftEyeOpen || !isRightEyeOpen) {
            view.updateStatus(view.context.getString(R.string.myid_title_face_eye_open))
            return
        }

        // Setting finished before scheduling means later frames that pass every check do not start
        // a second timer.
        if (!view.finished) {
            view.timer = Timer()
            view.finished = true
            view.timer?.scheduleAtFixedRate(
                FaceCheckTask(view),
                0, 1000
            )
        }
    }
}

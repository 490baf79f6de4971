/*
 * Stacks a hole overlay under a face ring and turns face detections into status updates for a
 * listener. Helper functions check that a face's head angles are near zero and that each eye is
 * likely open. Status updates send prompt text and the current progress to the listener and switch
 * the ring's success state. Any update that is not a success cancels the timer and resets
 * progress, so setting a listener or calling reset always starts from a zeroed state.
 */
package uz.myid.android.sdk.capture.faceId

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.core.LayoutParamsFactory
import app.vision.DetectionListener
import com.google.mlkit.vision.face.Face
import faceoverlay.FaceRingView
import faceoverlay.HoleOverlayView
import kotlinx.coroutines.Job
import java.util.Timer
import uz.myid.android.sdk.R

class FaceGraphicView : FrameLayout {
    /**
     * All three constructors build the same pair of children; an edit to one must be repeated in
     * the others.
     */
    constructor(context: Context) : super(context) {
        val faceOverlay = HoleOverlayView(context)
        faceOverlay.layoutParams = LayoutParamsFactory.matchAndWrap(context)

        val faceRing = FaceRingView(context)
        faceRing.layoutParams = LayoutParamsFactory.matchAndWrap(context)
        // The ring, not the hole overlay, is kept here because updateStatus later switches its
        // success state.
        this.faceOverlay = faceRing

        removeAllViews()
        // The hole overlay is added first, so it draws beneath the ring.
        addView(faceOverlay)
        addView(faceRing)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val faceOverlay = HoleOverlayView(context)
        faceOverlay.layoutParams = LayoutParamsFactory.matchAndWrap(context)

        val faceRing = FaceRingView(context)
        faceRing.layoutParams = LayoutParamsFactory.matchAndWrap(context)
        this.faceOverlay = faceRing

        removeAllViews()
        addView(faceOverlay)
        addView(faceRing)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        val faceOverlay = HoleOverlayView(context)
        faceOverlay.layoutParams = LayoutParamsFactory.matchAndWrap(context)

        val faceRing = FaceRingView(context)
        faceRing.layoutParams = LayoutParamsFactory.matchAndWrap(context)
        this.faceOverlay = faceRing

        removeAllViews()
        addView(faceOverlay)
        addView(faceRing)
    }

    /**
     * Each constructor body sets this after the null initializer has run, so it holds the ring
     * from construction on.
     */
    internal var faceOverlay: FaceRingView? = null

    internal var cameraListener: DetectionListener? = null
    internal var timer: Timer? = null
    var job: Job? = null
    internal var lastDetectionTime = 0L
    internal var progress = 0
    internal var finished = false

    fun isFaceFrontal(face: Face) = face.isFaceFrontal()
    fun isLeftEyeOpen(face: Face) = face.isLeftEyeOpen()
    fun isRightEyeOpen(face: Face) = face.isRightEyeOpen()

    /**
     * Calling reset here gives a newly set listener the default prompt and an onNothingFound
     * callback at once.
     */
    fun setCameraListener(listener: DetectionListener) {
        cameraListener = listener
        reset()
    }

    fun reset() {
        updateStatus()
        cameraListener?.onNothingFound()
    }

    /**
     * When isSuccess is false, cancelTimer zeroes progress before the listener is called, so it
     * reports 0. A null text falls back to the face-in-oval prompt string.
     */
    fun updateStatus(text: String? = null, isSuccess: Boolean = false) {
        if (!isSuccess) {
            cancelTimer()
        }

        cameraListener?.onTextDetected(
            text = text ?: context.getString(R.string.myid_title_face_in_oval),
            progress = progress,
        )

        faceOverlay?.setFaceIsSuccess(isSuccess)
    }

    /**
     * Progress and finished are reset whether or not cancel or purge throws.
     */
    fun cancelTimer() {
        try {
            timer?.cancel()
            timer?.purge()

            progress = 0
            finished = false
        } catch (e: Throwable) {
            progress = 0
            finished = false
        }
    }

    private companion object {
        /**
         * All three Euler angles must be within ±10 degrees. For example, X = 5 and Z = 0 with Y =
         * -12 gives false.
         */
        private fun Face.isFaceFrontal(): Boolean {
            val eulerY = headEulerAngleY // Head is rotated to the right rotY degrees
            val eulerZ = headEulerAngleZ // Head is tilted sideways rotZ degrees
            val eulerX = headEulerAngleX // Head is rotated up and down rotX degrees

            return eulerX in -10f..10f &&
                eulerY in -10f..10f &&
                eulerZ in -10f..10f
        }

        /**
         * A null probability is treated as 0, so an eye with no estimate counts as closed. The
         * value must be at least 0.5 to count as open.
         */
        fun Face.isLeftEyeOpen() = (leftEyeOpenProbability ?: 0f) >= 0.5f
        fun Face.isRightEyeOpen() = (rightEyeOpenProbability ?: 0f) >= 0.5f
    }
}

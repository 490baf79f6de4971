/*
 * Finds faces in camera frames and picks the largest one. It maps that face's bounding box from
 * image pixels into the overlay view's coordinates and passes the rectangle to the view's face
 * overlay. The mapping scales the image to fill the view, centres it and crops the overflow on one
 * axis. It then grows the box by 10% about its centre. Empty results reset the view, failures
 * refresh its status, and stop closes the detector after VisionProcessor's stop.
 */
package app.vision

import android.content.Context
import android.graphics.RectF
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import faceoverlay.FaceStateCallback
import io.sentry.Sentry
import uz.myid.android.sdk.capture.faceId.FaceGraphicView

class FaceDetectorProcessor(
    context: Context,
    private val graphicView: FaceGraphicView,
) : VisionProcessor<List<Face>>(context) {
    /**
     * The view size is read once, on the first face, and reused for every later frame.
     */
    private val boundingSize by lazy { BoundingSize(graphicView.width, graphicView.height) }
    private val detector: FaceDetector =
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setMinFaceSize(.1f)
                .build())

    override fun stop() {
        super.stop()
        detector.close()
    }

    override fun detect(image: InputImage): Task<List<Face>> {
        return detector.process(image)
    }

    override fun onFailure(ex: Throwable) {
        val message = ex.message
        // On failure the view's status is refreshed first. Two Sentry reports follow: the first
        // holds only the message, the second the whole exception.
        graphicView.updateStatus()
        try {
            Sentry.captureException(Throwable("FaceGraphicView.onError: $message"))
        } catch (e: Throwable) {
            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
        }
        try {
            Sentry.captureException(Throwable("FaceDetectorProcessor.onFailure: $ex"))
        } catch (e: Throwable) {
            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
        }
    }

    override fun onSuccess(results: List<Face>, imageWidth: Float, imageHeight: Float) {
        if (results.isEmpty()) {
            graphicView.reset()
            return
        }

        // "Largest" means the greatest bounding-box area. On a tie, the first such face wins.
        val face = results.maxByOrNull { it.boundingBox.let { boundingBox -> boundingBox.width() * boundingBox.height() } }
        if (face != null) {
            val bounds = boundingSize

            val borders = face.boundingBox

            val canvasWidth = (bounds.width ?: 0).toFloat()
            val canvasHeight = (bounds.height ?: 0).toFloat()

            // If either frame dimension is zero, the mapping is skipped and an empty rectangle is
            // passed on.
            var rect: RectF = RectF()
            if (imageHeight > 0f && imageWidth > 0f) {
                var xOffset = 0f
                var yOffset = 0f

                val finalWidth: Float
                val finalHeight: Float
                val scale: Float

                val canvasAspectRatio = (canvasWidth / canvasHeight)
                // Image height is paired with view width, and image width with view height, here
                // and in scale. Example: a 1080x1920 view gives 0.5625 and a 640x480 frame gives
                // 0.75, so the else branch runs. That gives finalHeight 1920, finalWidth 1440,
                // xOffset 180 and scale 3.
                val imageAspectRatio = (imageHeight / imageWidth)
                if (canvasAspectRatio > imageAspectRatio) {
                    //   black line on top and bottom. It means Width is king
                    finalWidth = canvasWidth
                    finalHeight = finalWidth / imageAspectRatio
                    yOffset = (finalHeight - canvasHeight) / 2f
                    scale = finalWidth / imageHeight
                } else {
                    //   black line on left and right. It means Height is king
                    finalHeight = canvasHeight
                    finalWidth = finalHeight * imageAspectRatio
                    xOffset = (finalWidth - canvasWidth) / 2f
                    scale = finalHeight / imageWidth
                }

                // Continuing the example, a 100x100 box centred at (320, 240) maps to a centre of
                // (780, 720) and becomes 300 px wide.
                val centerX = (borders.centerX() * scale) - xOffset
                val centerY = (borders.centerY() * scale) - yOffset

                val left = centerX - (borders.width() / 2f) * scale
                val top = centerY - (borders.height() / 2f) * scale
                val right = centerX + (borders.width() / 2f) * scale
                val bottom = centerY + (borders.height() / 2f) * scale

                val newRect = RectF(left, top, right, bottom)

                // Width and height each grow by 10% around the same centre, so the 300 px box
                // becomes 330 px.
                val rectOverlapIndex = 0.10f
                val centerX1 = newRect.centerX()
                val centerY1 = newRect.centerY()
                val width = newRect.width()
                val height = newRect.height()
                val left1 = centerX1 - (width * (1 + rectOverlapIndex)) / 2
                val top1 = centerY1 - (height * (1 + rectOverlapIndex)) / 2
                val right1 = centerX1 + (width * (1 + rectOverlapIndex)) / 2
                val bottom1 = centerY1 + (height * (1 + rectOverlapIndex)) / 2
                rect = RectF(left1, top1, right1, bottom1)
            }

            // Update the overlay at most once every 800 ms
            val currentTimeMillis = System.currentTimeMillis()
            // lastDetectionTime is stored on the view and advances only when an update goes
            // through.
            val shouldUpdate = if (currentTimeMillis - graphicView.lastDetectionTime < 800L) {
                false
            } else {
                graphicView.lastDetectionTime = currentTimeMillis
                true
            }
            if (shouldUpdate) {
                // If faceOverlay is null, nothing is checked, although the timestamp has already
                // been advanced.
                graphicView.faceOverlay?.checkDetection(rect, graphicView.progress, FaceStateCallback(graphicView, face))
            }
        } else {
            graphicView.reset()
        }
    }
}

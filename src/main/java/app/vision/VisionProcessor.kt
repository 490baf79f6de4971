/*
 * Base class for ML Kit analyzers fed by CameraX. analyze turns each frame into an InputImage and
 * the subclass's detect starts the work. The Task's result reaches onSuccess or onFailure through
 * cancelSignal, and the frame is closed when the task completes either way. After stop, new frames
 * are ignored.
 */
package app.vision

import android.content.Context
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage

abstract class VisionProcessor<T>(context: Context) : FaceAnalyzer {
    private val cancelSignal = CancelSignal(TaskExecutors.MAIN_THREAD)
    private var stopped = false
    /**
     * Overwritten by each analyzed frame and read when a result arrives, so onSuccess receives the
     * size of the most recent frame analyzed.
     */
    private var imageHeight: Float = 0f
    private var imageWidth: Float = 0f

    override fun stop() {
        cancelSignal.cancelled.set(true)
        stopped = true
    }

    protected abstract fun detect(inputImage: InputImage): Task<T>

    abstract fun onSuccess(
        result: T, imageWidth: Float, imageHeight: Float
    )

    protected abstract fun onFailure(ex: Throwable)

    @ExperimentalGetImage
    override fun analyze(image: ImageProxy) {
        if (stopped) return

        imageWidth = image.width.toFloat()
        imageHeight = image.height.toFloat()

        detect(InputImage.fromMediaImage(image.image!!, image.imageInfo.rotationDegrees))
            .addListeners()
            .addOnCompleteListener { closeImageOnComplete(image, it) }
    }

    protected fun Task<T>.addListeners() =
            addOnSuccessListener(cancelSignal) { forwardSuccess(it) }
                .addOnFailureListener(cancelSignal) { forwardFailure(it) }

    private fun forwardSuccess(result: T) =
        onSuccess(result, imageWidth, imageHeight)

    private fun forwardFailure(ex: Exception) =
        onFailure(ex)

    private fun closeImageOnComplete(image: ImageProxy, result: Task<T>) {
        // Closing the proxy returns the frame to CameraX so analysis can continue with later
        // frames.
        image.close()
    }
}

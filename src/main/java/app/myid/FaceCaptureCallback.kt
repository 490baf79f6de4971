/*
 * Handles the result of a CameraX still capture for the face detection screen. A captured frame is
 * converted to PNG bytes on the IO dispatcher and stored on the screen. The screen then either
 * finishes directly for the FACE entry type or hands the bytes to an encoder. Failures are
 * reported to Sentry and close the screen with result code 101 and the error message.
 */
package app.myid

import android.content.Intent
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.lifecycle.lifecycleScope
import app.util.imageToPngBytes
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.presentation.MyIdFaceDetection

@Suppress("NewApi")
class FaceCaptureCallback(private val detection: MyIdFaceDetection) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(imageProxy: ImageProxy) {
        detection.lifecycleScope.launch {
            withContext(Dispatchers.IO){
                try {
                    // A null image leaves photoBytes null rather than throwing.
                    detection.photoBytes = imageProxy.image?.imageToPngBytes(imageProxy)
                    if(detection.entryType==MyIdEntryType.FACE.name)
                        detection.finishWithResult(null)
                    else detection.lifecycleScope.launch {
                        // The encoder runs in its own coroutine, so this block goes on to close
                        // the proxy without waiting for the encoding.
                        FaceImageEncoder(detection).encode()
                    }
                } catch (e: Throwable) {
                    val where = "MyIdFaceDetection.takePicture.onCaptureSuccess"
                    try {
                        // If reporting fails, that failure is reported under a separate label so
                        // the result and finish steps still run.
                        Sentry.captureException(Throwable("$where: $e"))
                    } catch (e1: Throwable) {
                        Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e1.message}"))
                    }
                    // Return the error message to the caller and close the screen
                    val intent = Intent()
                    intent.putExtra("KEY_RESULT_MESSAGE", e.message)
                    detection.setResult(101, intent)
                    detection.finish()
                }
                // The proxy is released after both the success and the catch paths; CameraX needs
                // it closed to free the image buffer.
                imageProxy.close()
            }
        }
    }

    override fun onError(e: ImageCaptureException) {
        val where = "MyIdFaceDetection.takePicture.onError"
        try {
            Sentry.captureException(Throwable("$where: $e"))
        } catch (e1: Throwable) {
            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e1.message}"))
        }
        // Return the error message to the caller and close the screen
        val intent = Intent()
        intent.putExtra("KEY_RESULT_MESSAGE", e.message)
        detection.setResult(101, intent)
        detection.finish()
    }
}

/*
 * Turns a camera frame into upright PNG bytes by decoding the first plane as compressed image
 * data, rotating it by the proxy's degrees, then PNG-encoding it. A failed or null decode returns
 * null, while a failed rotation yields an empty array.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

fun Image.imageToPngBytes(imageProxy: ImageProxy): ByteArray? {
    val bitmap: Bitmap
    val rotationDegrees: Float
    try {
        bitmap = planes[0].buffer.run {
            // Rewinding makes the copy start at the buffer's beginning, whatever was read before.
            rewind()
            val bytes = ByteArray(capacity())
            get(bytes)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        rotationDegrees = imageProxy.imageInfo.rotationDegrees.toFloat()
    } catch (e: Throwable) {
        return null
    }

    val rotated = try {
        val matrix = Matrix()
        matrix.postRotate(rotationDegrees)
        // createBitmap may return the source itself, so the original is recycled only when a new
        // bitmap was made.
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            .also { rotatedBitmap ->
                if (rotatedBitmap != bitmap) bitmap.recycle()
            }
    } catch (e: Throwable) {
        null
    }

    return try {
        val stream = ByteArrayOutputStream()
        rotated?.compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.toByteArray()
    } catch (e: Throwable) {
        null
    }
}

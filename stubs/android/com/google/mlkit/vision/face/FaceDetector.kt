/*
 * Stand-in for ML Kit face detection (see Face.kt). The face is the box of the pixels whose
 * luminance stands out from the background (the frame's most common luminance); a frame where
 * none do, or whose box is narrower than the minimum face size, has no face. The box is reported
 * in the upright frame, after the rotation given to the InputImage.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {
    private var closed = false

    /**
     * The returned Task is already complete, whereas ML Kit's detector completes it later, off the
     * calling thread.
     */
    fun process(image: InputImage): Task<List<Face>> {
        if (closed) return Tasks.forException(IllegalStateException("detector is closed"))
        val plane = image.mediaImage?.planes?.get(0) ?: image.planes?.get(0)
            ?: return Tasks.forException(IllegalArgumentException("no luminance plane"))
        val width = image.mediaImage?.width ?: image.width
        val height = image.mediaImage?.height ?: image.height
        val buffer = plane.buffer
        val luma = { x: Int, y: Int -> buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF }

        val histogram = IntArray(256)
        for (y in 0 until height) for (x in 0 until width) histogram[luma(x, y)]++
        val background = histogram.indices.maxByOrNull { histogram[it] } ?: 0

        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) for (x in 0 until width) {
            if (abs(luma(x, y) - background) > THRESHOLD) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        if (right < 0) return Tasks.forResult(emptyList())

        val box = upright(Rect(left, top, right + 1, bottom + 1), width, height, image.rotationDegrees)
        val uprightWidth = if (image.rotationDegrees % 180 == 0) width else height
        if (box.width() < options.minFaceSize * uprightWidth) return Tasks.forResult(emptyList())
        // Always at most one face with default angles and eye probabilities, whereas ML Kit
        // returns every face it finds with its own estimates.
        return Tasks.forResult(listOf(Face(box)))
    }

    fun close() {
        closed = true
    }

    private fun upright(r: Rect, width: Int, height: Int, rotation: Int) = when (rotation) {
        90 -> Rect(height - r.bottom, r.left, height - r.top, r.right)
        180 -> Rect(width - r.right, height - r.bottom, width - r.left, height - r.top)
        270 -> Rect(r.top, width - r.right, r.bottom, width - r.left)
        else -> r
    }

    private companion object {
        const val THRESHOLD = 40
    }
}

/*
 * Each analyze call receives one CameraX ImageProxy frame.
 */
package app.vision

import androidx.camera.core.ImageProxy

/**
 * A camera frame analyzer that the screens feed and stop.
 */
interface FaceAnalyzer {
    fun analyze(image: ImageProxy)
    fun stop()
}

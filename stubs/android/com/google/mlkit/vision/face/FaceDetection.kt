/*
 * Stand-in for ML Kit face detection (see Face.kt): hands out detectors.
 */
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

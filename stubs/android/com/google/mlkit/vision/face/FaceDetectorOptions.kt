/*
 * Stand-in for ML Kit face detection (see Face.kt): the options its callers set; only the minimum
 * face size changes what the stand-in finds.
 */
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val minFaceSize: Float) {

    class Builder {
        private var minFaceSize = 0.1f

        /**
         * These four mode setters ignore their argument, unlike ML Kit's builder, which applies
         * them.
         */
        fun setLandmarkMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setPerformanceMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
        const val PERFORMANCE_MODE_FAST = 1
    }
}

/*
 * Stand-in for ML Kit face detection, which no registry here serves: a plain replacement written
 * from its callers (FaceDetectorProcessor, FaceGraphicView). It finds one face per frame from the
 * frame's own luminance; head angles and eye state are not estimated (a frontal face, eyes open).
 */
package com.google.mlkit.vision.face

import android.graphics.Rect

/** A detected face: its box in the upright frame, head angles in degrees, eye-open probabilities. */
class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float = 0f,
    val headEulerAngleY: Float = 0f,
    val headEulerAngleZ: Float = 0f,
    val leftEyeOpenProbability: Float? = 1f,
    val rightEyeOpenProbability: Float? = 1f,
)

package app.vision

/**
 * Size of the view that face boxes are scaled to.
 */
data class BoundingSize(val width: Int?, val height: Int?)

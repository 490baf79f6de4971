package app.vision

import mrz.MrzResult

/**
 * BarcodeProcessor and TextProcessor call only onMrzFound, and only after every validity check
 * passes.
 */
interface DetectionListener {
    fun onMrzFound(mrz: MrzResult)
    fun onTextDetected(text: String, progress: Int)
    fun onNothingFound()
    fun onClosed()
}

package app.vision

import syravex.SyraVex

/**
 * BarcodeProcessor and TextProcessor call only onSyraVex, and only after every validity check
 * passes.
 */
interface DetectionListener {
    fun onSyraVex(mrz: SyraVex)
    fun onTextDetected(text: String, progress: Int)
    fun onNothingFound()
    fun onClosed()
}

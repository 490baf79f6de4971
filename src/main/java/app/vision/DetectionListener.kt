package app.vision

import app.mrz.SyraVex

/**
 * BarcodeProcessor and TextProcessor call only onSyraVex, and only after every validity check
 * passes.
 */
interface DetectionListener {
    fun onSyraVex(mrz: SyraVex)
    fun onTextDetected(text: String, size: Int)
    fun onNothingFound()
    fun onClosed()
}

/*
 * Scans camera frames for QR and Aztec codes, passes the decoded text to MrzParser and reports the
 * parsed result to the listener only when every check passes. VisionProcessor drives it: analyze
 * calls detect, the scanner's Task result arrives in onSuccess, and stop closes the scanner after
 * the base class's own stop.
 */
package app.recognition

import android.content.Context
import app.mrz.MrzParser
import app.util.isValidPinfl
import app.vision.DetectionListener
import app.vision.VisionProcessor
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import io.sentry.Sentry

class BarcodeProcessor(context: Context, private val listener: DetectionListener) : VisionProcessor<List<Barcode>>(context) {

    /**
     * Other barcode kinds in the frame never reach onSuccess, because only QR and Aztec are
     * requested.
     */
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_AZTEC
            )
            .build()
    )

    private val mrzParser = MrzParser()

    override fun stop() {
        super.stop()
        scanner.close()
    }

    override fun detect(inputImage: InputImage): Task<List<Barcode>> {
        return scanner.process(inputImage)
    }

    override fun onSuccess(
        results: List<Barcode>,
        imageWidth: Float,
        imageHeight: Float
    ) {
        // If one frame holds several barcodes, only the last one's raw value is kept and parsed. A
        // barcode with no raw value becomes an empty string.
        if (results.isNotEmpty()) {
            var rawValue = ""
            for (resultValue in results) {
                rawValue = resultValue.rawValue ?: ""
            }
            // A parser error is sent to Sentry and the frame is dropped. If that report itself
            // throws, a second report carries its message.
            try {
                val parsedMrz = mrzParser.parse(rawValue)
                if (parsedMrz != null && parsedMrz.compositeValid && parsedMrz.documentNumberValid &&
                    parsedMrz.expiryDateValid && parsedMrz.birthDateValid && parsedMrz.pinfl.isValidPinfl()
                ) {
                    listener.onMrzFound(parsedMrz)
                }
            } catch (ex: Throwable) {
                try {
                    Sentry.captureException(Throwable("IdCardDetectorProcessor.onMrzParser: $ex"))
                } catch (e: Throwable) {
                    Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
                }
            }
        }
    }

    override fun onFailure(ex: Throwable) {
        try {
            Sentry.captureException(Throwable("IdCardDetectorProcessor.onFailure: $ex"))
        } catch (e: Throwable) {
            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
        }
    }
}

/*
 * Runs Latin text recognition on camera frames and searches the recognized text for the two lines
 * of a passport-style machine-readable zone. It passes their joined text to MrzParser. onSuccess
 * builds recognizedText one element at a time and calls parseMrz once both patterns match.
 * parseMrz reports a result to the listener only when all its checks pass. stop closes the
 * recognizer after VisionProcessor's own stop.
 */
package app.recognition

import android.content.Context
import app.mrz.MrzParser
import app.util.isValidPinfl
import app.vision.DetectionListener
import app.vision.VisionProcessor
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import io.sentry.Sentry
import java.util.regex.Pattern

class TextProcessor(context: Context, private val listener: DetectionListener) : VisionProcessor<Text>(context) {

    private val recognizer: TextRecognizer =
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Cleared at the start of each frame, so text never carries over from one frame to the next.
     */
    private var recognizedText: String = ""

    override fun stop() {
        super.stop()
        recognizer.close()
    }

    override fun detect(inputImage: InputImage): Task<Text> {
        return recognizer.process(inputImage)
    }

    override fun onSuccess(
        results: Text,
        imageWidth: Float,
        imageHeight: Float
    ) {
        recognizedText = ""
        for (block in results.textBlocks) {
            for (line in block.lines) {
                for (element in line.elements) {
                    try {
                        // Elements are appended with no separator, so words, lines and blocks run
                        // together into one string. Both patterns are retried after every element.
                        // Once both match, parseMrz runs again for each later element of the same
                        // frame.
                        recognizedText += element.text
                        // Each pattern spans 44 characters: 1+1+3+39 here, and
                        // 9+1+3+6+1+1+6+1+14+1+1 for the second line. The string handed to
                        // parseMrz is therefore 88 characters.
                        val mrz1 = Pattern.compile("(P[A-Z0-9<]{1})([A-Z]{3})([A-Z0-9<]{39})")
                        val mrz1Matcher = mrz1.matcher(recognizedText)
                        val mrz2 =
                            Pattern.compile("([A-Z0-9<]{9})([0-9]{1})([A-Z]{3})([0-9]{6})([0-9]{1})([M|F|X|<]{1})([0-9]{6})([0-9]{1})([A-Z0-9<]{14})([0-9<]{1})([0-9]{1})")
                        val mrz2Matcher = mrz2.matcher(recognizedText)
                        if (mrz1Matcher.find() && mrz2Matcher.find()) {
                            parseMrz(mrz1Matcher.group(0) + mrz2Matcher.group(0))
                        }
                    } catch (ex: Throwable) {
                        try {
                            Sentry.captureException(Throwable("PassportDetectorProcessor.filterScannedText: $ex"))
                        } catch (e: Throwable) {
                            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
                        }
                    }
                }
            }
        }
    }

    private fun parseMrz(plainMrzCode: String) {
        try {
            val parsedMrz = mrzParser.parse(plainMrzCode)
            if (parsedMrz != null && parsedMrz.compositeValid && parsedMrz.documentNumberValid &&
                parsedMrz.expiryDateValid && parsedMrz.birthDateValid && parsedMrz.pinfl.isValidPinfl()
            ) {
                listener.onMrzFound(parsedMrz)
            }
        } catch (ex: Throwable) {
            try {
                Sentry.captureException(Throwable("PassportDetectorProcessor.onMrzParser: $ex"))
            } catch (e: Throwable) {
                Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
            }
        }
    }

    /**
     * Set when the object is built, before any frame can reach parseMrz, even though it is
     * declared after parseMrz.
     */
    private val mrzParser = MrzParser()

    override fun onFailure(ex: Throwable) {
        try {
            Sentry.captureException(Throwable("PassportDetectorProcessor.onFailure: $ex"))
        } catch (e: Throwable) {
            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
        }
    }
}

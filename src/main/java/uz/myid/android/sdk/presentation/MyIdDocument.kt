/*
 * Camera screen that scans a passport or ID card and opens MyIdFaceDetection with the document
 * number and birth date once a read passes validation. Control runs from onResume to the
 * permission request, then observeCameraProvider, then bindCamera. bindCamera builds a
 * TextProcessor for passports or a BarcodeProcessor for ID cards as mrzAnalyzer and feeds it every
 * ImageAnalysis frame on the main thread. The processor answers through the DetectionListener
 * callbacks, of which only onMrzFound acts. A denied permission finishes the screen with code 102,
 * and any face-detection result is handed back to the caller.
 */
package uz.myid.android.sdk.presentation

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.MlKitException
import app.myid.LocaleActivity
import app.idverify.CameraProviderViewModel
import java.util.concurrent.TimeUnit
import mrz.MrzResult
import app.recognition.BarcodeProcessor
import app.recognition.TextProcessor
import app.theme.ThemeColors
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.documentId.view.IdCardBackgroundView
import app.util.initSentry
import app.util.isAtLeastFourteenDaysOld
import app.util.isValidBirthDate
import app.util.isValidDocumentNumber
import app.util.registerActivityLauncher
import app.util.registerPermissionsLauncher
import app.util.setMaxBrightness
import app.util.visibility
import app.util.visible
import app.vision.DetectionListener
import app.vision.VisionProcessor

/**
 * Document capture screen with MRZ/barcode auto-detection.
 *
 * Scans ID card or passport using the camera and auto-navigates to
 * [MyIdFaceDetection] once a valid MRZ is found.
 */
class MyIdDocument : LocaleActivity(), DetectionListener {

    /**
     * Assigned in onCreate; later code reaches them through safe calls, so a missing view just
     * skips its step.
     */
    var previewView: PreviewView? = null
    var cardBackgroundView: IdCardBackgroundView? = null
    var messageView: TextView? = null
    var passportImage: ImageView? = null

    /**
     * Replaced on every bindCamera. Stopped on pause, destroy, rebind and after a successful read.
     */
    var mrzAnalyzer: VisionProcessor<*>? = null
    var cameraProvider: ProcessCameraProvider? = null
    /**
     * Defaults to passport mode until onCreate reads the intent extra.
     */
    var passportType = true
    /**
     * Nothing here clears this, so after one accepted result this instance ignores all later
     * reads, even after the camera is rebound on resume.
     */
    var mrzFound = false

    /**
     * Unlike MyIdAuth, this forwards every result code and always finishes.
     */
    val faceDetectionLauncher = registerActivityLauncher { result ->
        setResult(result.resultCode, result.data)
        finish()
    }

    val cameraPermissionLauncher = registerPermissionsLauncher { success ->
        if (success) {
            observeCameraProvider()
        } else {
            // The empty Intent gives the caller non-null data with no extras.
            setResult(102, Intent())
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.myid_document_activity)
        setMaxBrightness()
        initSentry()

        previewView = findViewById(R.id.documentPreviewView)
        messageView = findViewById(R.id.textDocumentMessage)
        passportImage = findViewById(R.id.imagePassport)
        cardBackgroundView = findViewById(R.id.idCardBackgroundView)

        val buttonBack: ImageButton? = findViewById(R.id.buttonBack)
        buttonBack?.setOnClickListener { finish() }

        // A missing extras bundle or key both fall back to passport mode.
        passportType = intent.extras?.getBoolean("KEY_PASSPORT_TYPE", true) ?: true

        if (passportType) {
            messageView?.text = getString(R.string.myid_title_passport)
            passportImage?.visible()
            cardBackgroundView?.visibility(false)
        } else {
            messageView?.text = getString(R.string.myid_title_id_card)
            passportImage?.visibility(false)
            cardBackgroundView?.visible()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to the screen goes through observeCameraProvider
        // and rebinds the camera.
        cameraPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
    }

    override fun onPause() {
        super.onPause()
        mrzAnalyzer?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mrzAnalyzer?.stop()
    }

    override fun onTextDetected(text: String, progress: Int) {}

    override fun onNothingFound() {}

    /**
     * Called when a valid MRZ is detected.
     *
     * Validates document number, birth date, and age before navigating
     * to [MyIdFaceDetection].
     */
    override fun onMrzFound(result: MrzResult) {
        // All three checks come before the latch, so a misread frame does not use up the single
        // navigation.
        if (!result.documentNumber.isValidDocumentNumber()) return
        if (!result.birthDate.isValidBirthDate()) return
        if (!result.birthDate.isAtLeastFourteenDaysOld()) return

        // prevent double navigation
        if (mrzFound) return
        mrzFound = true

        // Stopping first keeps frames that arrive during the transition from reaching the
        // processor.
        mrzAnalyzer?.stop()

        val passportData = result.documentNumber
        val birthDate = result.birthDate

        val i = Intent(this, MyIdFaceDetection::class.java)
        i.putExtra("KEY_PASSPORT_DATA", passportData)
        i.putExtra("KEY_BIRTH_DATE", birthDate)
        i.putExtra("KEY_ENTRY_TYPE", MyIdEntryType.AUTH.name)
        faceDetectionLauncher.launch(i)
    }

    override fun onClosed() {}

    fun observeCameraProvider() {
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val viewModel = ViewModelProvider(this, factory)[CameraProviderViewModel::class.java]
        // If the view model exposes no LiveData, the camera is never bound and the preview stays
        // empty.
        val providerLive = viewModel.processCameraProvider ?: return

        // Observing with this activity's lifecycle means every emitted provider triggers a full
        // rebind.
        providerLive.observe(this) { provider ->
            cameraProvider = provider
            bindCamera()
        }
    }

    fun bindCamera() {
        if (cameraProvider == null) return
        mrzAnalyzer?.stop()

        try {
            // If construction throws, the method returns with no camera bound. mrzAnalyzer then
            // still holds the processor stopped above, or null.
            mrzAnalyzer = if (passportType) TextProcessor(this, this) else BarcodeProcessor(this, this)
        } catch (e: Throwable) {
            return
        }

        // One target size is used for both preview and analysis, so both ask for the same
        // resolution in the current orientation.
        val orientation = resources.configuration.orientation
        val targetSize = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ThemeColors.sizePortrait
        } else {
            ThemeColors.sizeLandscape
        }

        val preview = Preview.Builder()
            .setTargetResolution(targetSize)
            .build()
        preview.setSurfaceProvider(previewView?.surfaceProvider)

        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(targetSize)
            .build()

        // The analyzer runs on the main thread. Only MlKitException is caught here; other
        // throwables from analyze are not.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { image ->
            try {
                mrzAnalyzer?.analyze(image)
            } catch (e: MlKitException) {
                e.printStackTrace()
            }
        }

        try {
            // Unbinding first lets a rebind after resume or a new provider replace the old use
            // cases instead of adding to them.
            cameraProvider?.unbindAll()
            val cam = cameraProvider?.bindToLifecycle(
                this,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                imageAnalysis
            )
            // cam is null if the provider was cleared, and focusCamera then sends no request.
            focusCamera(cam)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the same centre focus request as FocusOnLayoutListener. If the preview has not been
     * measured yet, as on a bind soon after onCreate, the request waits for layout.
     */
    fun focusCamera(cam: Camera?) {
        val view = previewView ?: return

        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            val point = SurfaceOrientedMeteringPointFactory(1.0f, 1.0f)
                .createPoint(0.5f, 0.5f)
            try {
                val action = FocusMeteringAction.Builder(
                    point,
                    FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
                ).setAutoCancelDuration(3, TimeUnit.SECONDS).build()
                cam?.cameraControl?.startFocusAndMetering(action)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            // Each deferred call adds its own listener, and each one removes itself after it
            // fires.
            view.viewTreeObserver.addOnGlobalLayoutListener(FocusOnLayoutListener(view, cam))
        }
    }

    companion object {
        @JvmField
        var instanceCount = 0
    }
}

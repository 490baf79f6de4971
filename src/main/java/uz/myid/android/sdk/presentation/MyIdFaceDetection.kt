/*
 * An activity that takes a face photo with the front camera for identity verification. onCreate
 * reads the document number, birth date and entry type from the intent, builds a
 * VerificationViewModel over a Ktor client, fills it with the normalized document fields and a
 * persistent device id, and starts it. Each onResume asks for the camera permission. When it is
 * granted, the camera provider is observed and preview, frame analysis and still capture are bound
 * to this lifecycle. Detection results come back through the DetectionListener callbacks. The
 * first onClosed triggers one still capture, and finishWithResult returns result code 100.
 */
package uz.myid.android.sdk.presentation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import auth.AuthRepository
import com.google.mlkit.common.MlKitException
import app.vision.DetectionListener
import app.vision.FaceAnalyzer
import app.vision.FaceDetectorProcessor
import device.DeviceIdStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import mrz.MrzResult
import app.network.HttpClientSetup
import appconfig.AppConfig
import app.myid.FaceCaptureCallback
import app.myid.LocaleActivity
import app.theme.ThemeColors
import app.util.dim
import app.util.initSentry
import app.util.launchOnLifecycle
import app.util.registerPermissionsLauncher
import app.util.setMaxBrightness
import app.util.visibility
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.faceId.FaceGraphicView
import app.idverify.CameraProviderViewModel
import app.idverify.VerificationViewModel

class MyIdFaceDetection : LocaleActivity(), DetectionListener {

    /**
     * Created in onCreate; its repository's HTTP client is closed in onDestroy.
     */
    var presenter: VerificationViewModel? = null

    // Views
    var rootLayout: ConstraintLayout? = null
    var previewView: PreviewView? = null
    var graphicView: FaceGraphicView? = null
    var messageView: TextView? = null
    var delayView: TextView? = null
    var loadingView: ProgressBar? = null

    // Camera / ML Kit
    var analyzer: FaceAnalyzer? = null
    var cameraProvider: ProcessCameraProvider? = null
    var imageCapture: ImageCapture? = null

    // Activity-scoped state
    var photoBytes: ByteArray? = null
    /**
     * Holds an empty string when the extra is missing; onCreate routes it to either personalCode
     * or passportData.
     */
    var documentNumber: String? = null
    var dateOfBirth: String? = null
    var entryType: String = MyIdEntryType.FACE.name
    /**
     * Guards onClosed so that only the first call starts a capture; nothing in this class sets it
     * back to false.
     */
    var captureStarted = false

    /* ---------------- Lifecycle ---------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.myid_face_activity)

        setMaxBrightness()
        initSentry()

        rootLayout = findViewById(R.id.layoutFaceId)
        previewView = findViewById(R.id.faceIdPreviewView)
        messageView = findViewById(R.id.textFaceIdMessage)
        delayView = findViewById(R.id.textFaceIdDelay)
        loadingView = findViewById(R.id.loadingView)
        graphicView = findViewById(R.id.faceIdGraphicView)
        graphicView?.setCameraListener(this)
        findViewById<ImageButton?>(R.id.buttonBack)?.setOnClickListener(this::onBackClick)

        // Pull passport data
        val extras = intent.extras
        documentNumber = extras?.getString("KEY_PASSPORT_DATA") ?: ""
        dateOfBirth = extras?.getString("KEY_BIRTH_DATE") ?: ""
        entryType = extras?.getString("KEY_ENTRY_TYPE") ?: MyIdEntryType.FACE.name

        // Build presenter with manually-constructed Ktor client
        val ktor = HttpClient(Android, HttpClientSetup)
        val verification = VerificationViewModel(AuthRepository(ktor))
        presenter = verification

        // A digits-only document number is a personal code, anything else is passport data
        val document = documentNumber ?: ""
        // TextUtils.isDigitsOnly returns true for an empty string, so a missing document number
        // ends up as an empty personalCode and passportData is not set.
        if (TextUtils.isDigitsOnly(document)) {
            verification.personalCode = document
        } else {
            verification.passportData = document
        }

        // Birth date goes from dd.MM.yyyy to yyyy-MM-dd; it is kept as is when it can't be converted
        var birthDate = dateOfBirth ?: ""
        try {
            // Only 10-character values are converted, for example "05.03.1990" becomes
            // "1990-03-05". Any other length is passed on unchanged, and a ParseException is
            // caught below so the input is kept. The default SimpleDateFormat is lenient, so
            // "32.01.1990" becomes "1990-02-01".
            if (birthDate.isNotEmpty() && birthDate.length == 10) {
                val newFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(birthDate)
                if (date != null) {
                    birthDate = newFormat.format(date)
                }
            }
        } catch (t: Throwable) {
            // unparsable date: keep the original value
        }
        verification.birthDate = birthDate

        // Device id (SharedPreferences-based)
        try {
            // The UUID is stored under MYID_UNIQUE_ID so later launches reuse the same id. Only
            // the first launch generates and writes it, with an asynchronous apply. If this block
            // throws before an id is set, deviceId below falls back to an empty string.
            val prefs = getSharedPreferences("MYID_SHARED_PREFS", Context.MODE_PRIVATE)
            DeviceIdStore.uniqueId = prefs.getString("MYID_UNIQUE_ID", null)
            if (DeviceIdStore.uniqueId == null) {
                DeviceIdStore.uniqueId = UUID.randomUUID().toString()
                val editor = prefs.edit()
                editor.putString("MYID_UNIQUE_ID", DeviceIdStore.uniqueId)
                editor.apply()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        verification.deviceId = DeviceIdStore.uniqueId ?: ""

        launchOnLifecycle {
            verification.start(this@MyIdFaceDetection)
        }
    }



    override fun onResume() {
        super.onResume()
        // The permission is requested on every resume, so returning to the screen re-runs the
        // grant path and rebinds the camera. The launcher is a property initializer, so it is
        // registered during construction, before any lifecycle callback.
        permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
    }

    val permissionLauncher = registerPermissionsLauncher { granted: Boolean ->
        if (granted) {
            observeCameraProvider()
        } else {
            // Result code 102 with an empty intent reports a denied camera permission; the success
            // path in finishWithResult uses 100.
            setResult(102, Intent())
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // The analyzer is stopped while paused; the next resume creates a fresh one through
        // startCamera.
        analyzer?.stop()
    }
    override fun onDestroy() {
        super.onDestroy()
        analyzer?.stop()
        // Releases the Ktor client that onCreate built for this activity.
        presenter?.repository?.client?.close()
    }

    /* ---------------- Camera plumbing ---------------- */

    fun observeCameraProvider() {
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        // The ViewModel is scoped to this activity and outlives configuration changes. Every
        // provider emission calls bindAll, which restarts the camera setup.
        val viewModel = ViewModelProvider(this, factory).get(CameraProviderViewModel::class.java)
        viewModel.processCameraProvider?.observe(this) { provider: ProcessCameraProvider? ->
            bindAll(provider)
        }
    }

    private fun bindAll(provider: ProcessCameraProvider?) {
        cameraProvider = provider
        startCamera()
    }

    fun startCamera() {
        // Nothing is bound until the provider has been delivered by observeCameraProvider.
        if (cameraProvider == null) return

        // Stop any previous analyzer before creating a new one
        analyzer?.stop()
        try {
            // A missing graphicView or a failing constructor aborts startCamera before anything is
            // bound. In that case the previous analyzer has already been stopped and is not
            // replaced.
            analyzer = FaceDetectorProcessor(
                this@MyIdFaceDetection,
                graphicView ?: return@startCamera
            )
        } catch (t: Throwable) {
            return
        }

        // The same orientation-dependent resolution is requested for the preview, analysis and
        // capture use cases.
        val targetResolution = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            ThemeColors.sizePortrait else ThemeColors.sizeLandscape

        // Preview
        val previewBuilder = Preview.Builder().setTargetResolution(targetResolution)
        val preview = previewBuilder.build()
        preview.setSurfaceProvider(previewView?.surfaceProvider)

        // Image analysis on the main executor
        val analysisBuilder = ImageAnalysis.Builder().setTargetResolution(targetResolution)
        val imageAnalysis = analysisBuilder.build()
        // Frames are analyzed on the main thread, the same executor that the listener callbacks
        // and capture use.
        imageAnalysis.setAnalyzer(
            ContextCompat.getMainExecutor(this@MyIdFaceDetection)
        ) { imageProxy: ImageProxy -> analyzeImage(imageProxy) }

        // ImageCapture
        val captureBuilder = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setJpegQuality(100)
            .setTargetResolution(targetResolution)
        imageCapture = captureBuilder.build()

        try {
            // Unbinding first releases the use cases from an earlier startCamera, so a rebind
            // after resume or rotation does not collide with the old ones.
            cameraProvider?.unbindAll()
            val camera = cameraProvider?.bindToLifecycle(
                this,
                CameraSelector.DEFAULT_FRONT_CAMERA,
                preview,
                imageAnalysis,
                imageCapture
            )
            focusCenter(camera)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun analyzeImage(imageProxy: ImageProxy) {
        try {
            // Only MlKitException is caught and logged; any other exception from the analyzer
            // propagates out of the frame callback.
            analyzer?.analyze(imageProxy)
        } catch (e: MlKitException) {
            e.printStackTrace()
        }
    }

    fun focusCenter(camera: Camera?) {
        val view = previewView ?: return
        // Focus is started immediately when the preview already has a size. Otherwise it is
        // deferred until the first layout pass that gives a non-zero size.
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            val pointFactory = SurfaceOrientedMeteringPointFactory(1f, 1f)
            // With a 1x1 factory, (0.5, 0.5) is the centre of the surface. Autofocus and
            // auto-exposure are metered there and cancelled after 3 seconds.
            val centerPoint = pointFactory.createPoint(0.5f, 0.5f)
            val builder = FocusMeteringAction.Builder(
                centerPoint,
                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
            )
            builder.setAutoCancelDuration(3, TimeUnit.SECONDS)
            val meteringAction = builder.build()
            camera?.cameraControl?.startFocusAndMetering(meteringAction)
            return
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                    // The listener removes itself once it has fired with a real size, so focusing
                    // runs at most once per listener.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val pointFactory = SurfaceOrientedMeteringPointFactory(1f, 1f)
                    val centerPoint = pointFactory.createPoint(0.5f, 0.5f)
                    val builder = FocusMeteringAction.Builder(
                        centerPoint,
                        FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
                    )
                    builder.setAutoCancelDuration(3, TimeUnit.SECONDS)
                    val meteringAction = builder.build()
                    camera?.cameraControl?.startFocusAndMetering(meteringAction)
                }
            }
        })
    }

    /* ---------------- Detection result ---------------- */

    override fun onClosed() {
        // Only trigger capture once
        if (captureStarted) return
        // The flag is set before the capture starts, so repeated detection callbacks during the
        // capture return early.
        captureStarted = true
        analyzer?.stop()
        graphicView?.reset()
        loadingView?.visibility(false)
        rootLayout?.dim()
        // The capture result is delivered on the main executor to a FaceCaptureCallback that holds
        // this activity.
        imageCapture?.takePicture(
            ContextCompat.getMainExecutor(this),
            FaceCaptureCallback(this)
        )
    }

    override fun onTextDetected(message: String, delay: Int) {
        messageView?.text = message
        // The delay view's visibility follows delay > 0, but its text is always updated; a delay
        // of 0 writes "0".
        delayView?.visibility(delay > 0)
        delayView?.text = Integer.toString(delay)
    }

    override fun onNothingFound() { /* no-op */ }
    override fun onMrzFound(mrz: MrzResult) { /* no-op */ }

    /* ---------------- Event handlers ---------------- */

    private fun onBackClick(v: View) {
        finish()
    }

    fun finishWithResult(resultCode: String?) {
        // The captured photo is exposed through AppConfig.cachedBytes only when withPhoto is set.
        // Otherwise any previous photo is cleared.
        AppConfig.cachedBytes = if (AppConfig.withPhoto) photoBytes else null

        val result = Intent().also { i ->
            i.putExtra(
                "KEY_RESULT_CODE",
                resultCode.takeIf { !resultCode.isNullOrEmpty() })
        }
        // Result code 100 marks the normal finish, as opposed to 102 for a denied permission.
        setResult(100, result)
        finish()
    }

    companion object {
        @JvmField
        var sharedCounter = 0
    }
}

/*
 * Shadows the camera2 session so that the repeating request is kept as a closure and replayed by
 * [frame]. Every replay or still capture goes through [deliver]. [deliver] posts an empty buffer
 * to each ImageReader target and reports start and completion on the request's executor.
 * SurfaceImageShadow fills the queued images' planes from [luma] or [jpeg] when a consumer reads
 * them. State lives in this object and outlasts a test, so [install] must run first to reset it.
 * [idle] advances the main looper's fake clock while giving background threads real time.
 */
package camera

import android.Manifest
import android.app.Application
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.*
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.impl.*
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.*
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

/**
 * Test-side stand-in for the camera device (../shared/CAMERA-NOTES.md): a back and a front camera
 * on Robolectric's CameraManager. The session's repeating request is kept; [frame] draws one frame
 * into each of its ImageReader targets, whose luminance is [luma] (x, y in the 640x480 sensor
 * frame). Still captures return [jpeg], or fail while [failCapture].
 */
object FakeCamera {
    /**
     * Called once per pixel of each YUV image. The result keeps only its low 8 bits.
     */
    var luma: (Int, Int) -> Int = { _, _ -> 100 }
    var jpeg = jpeg(640, 480)
    var failCapture = false
    /**
     * Set by the session's repeating request and cleared by stopRepeating. [streaming] reads it.
     */
    private var repeating: (() -> Unit)? = null
    /**
     * How many frames each ImageReader surface has received, so that timestamps match what that
     * reader stamps.
     */
    private val perSurface = HashMap<Surface, Long>()
    private var frameNumber = 0L
    val streaming get() = repeating != null

    /**
     * The BufferedImage starts zero-filled, so the encoded picture is all black.
     */
    fun jpeg(w: Int, h: Int): ByteArray = java.io.ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /** The cameras, the CAMERA permission granted, and ML Kit set up as its init provider does at app start. */
    fun install(app: Application) {
        // Puts every mutable field back to its default, since the object keeps values from the
        // last test.
        repeating = null; perSurface.clear(); failCapture = false; luma = { _, _ -> 100 }; jpeg = jpeg(640, 480)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(app)
        // Camera "0" faces back with sensor orientation 90, and "1" faces front with 270.
        for ((id, facing) in listOf("0" to CC.LENS_FACING_BACK, "1" to CC.LENS_FACING_FRONT)) {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).set(CC.LENS_FACING, facing)
            shadowOf(chars).set(CC.SENSOR_ORIENTATION, if (id == "0") 90 else 270)
            shadowOf(chars).set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            // Each of the three formats below is offered in all three sizes.
            val map = StreamConfigurationMapBuilder.newBuilder()
            // keyed by HAL formats: JPEG is HAL_PIXEL_FORMAT_BLOB (0x21)
            for (fmt in listOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 0x21))
                for (s in listOf(Size(1280, 960), Size(640, 480), Size(320, 240))) map.addOutputSize(fmt, s)
            shadowOf(chars).set(CC.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, chars)
        }
    }

    /** Runs the main looper [times] x [ms] ms, with short real sleeps for other threads, until [until]. */
    fun idle(times: Int = 1, ms: Long = 100, until: () -> Boolean = { false }) {
        repeat(times) {
            // idleFor moves the looper clock by ms and runs whatever falls due. [until] is checked
            // after each step and ends the loop early, and the 10 ms sleep is real time for other
            // threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            if (until()) return
            Thread.sleep(10)
        }
    }

    /** One frame of the repeating request; false while the camera streams nothing. */
    fun frame() = repeating?.invoke() != null

    private fun deliver(session: CameraCaptureSession, request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback) {
        val fn = ++frameNumber
        // Keeps the frame number if no reader is targeted. With several readers the last one's
        // count wins.
        var timestamp = fn
        // Only ImageReader surfaces get a buffer. The preview surface is skipped, and posting the
        // locked canvas queues one image in that reader.
        for (surface in request.targets) if (surface.javaClass.name.contains("ShadowImageReader")) {
            // Example: the first repeating frame to the analysis reader gets timestamp 1. A later
            // still capture to the JPEG reader also gets 1, its own first image, even though the
            // frame number is higher.
            timestamp = (perSurface[surface] ?: 0L) + 1   // ShadowImageReader stamps its images 1, 2, 3 ... per reader
            perSurface[surface] = timestamp
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
        val result = TotalCaptureResult("1", CameraMetadataNative(), request, 0, fn, emptyList(), 0, arrayOf<PhysicalCaptureResultInfo>())
        // CaptureResult moves its metadata with a native swap that Robolectric does not carry over
        ReflectionHelpers.getField<CameraMetadataNative>(result, "mResults").set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
        // Callbacks run on the session's executor, not inline, so the app sees them as it would
        // from a device.
        executor.execute {
            callback.onCaptureStarted(session, request, timestamp, fn)
            callback.onCaptureCompleted(session, request, result)
        }
    }

    @Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
    class SessionShadow : ShadowCameraCaptureSessionImpl() {
        @field:RealObject lateinit var real: CameraCaptureSessionImpl

        @Implementation
        override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
            // Stored but not run. Nothing streams until a test calls [frame], and each call
            // delivers one frame.
            repeating = { deliver(real, request, executor, callback) }
            return 1
        }

        @Implementation
        override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback) =
            1.also { deliver(real, request, executor, callback) }

        @Implementation
        fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
            // While [failCapture] is set, each request in the burst gets onCaptureFailed with
            // REASON_ERROR instead of an image.
            for (r in requests) if (!failCapture) deliver(real, r, executor, callback)
                else executor.execute { callback.onCaptureFailed(real, r, CaptureFailure(r, CaptureFailure.REASON_ERROR, false, 1, 0, null)) }
            return 1
        }

        @Implementation
        fun stopRepeating() { repeating = null }

        @Implementation
        fun abortCaptures() {}
    }

    /** The display compositor: a SurfaceView gets a Surface once a size is requested. */
    @Implements(SurfaceView::class)
    class SurfaceViewShadow : ShadowSurfaceView() {
        /**
         * Each shadowed view keeps a single Surface.
         */
        private val holder = object : FakeSurfaceHolder() {
            private val surface = Surface(SurfaceTexture(false))
            override fun getSurface() = surface
            override fun setFixedSize(width: Int, height: Int) {
                // Posted, so the callbacks run only when the main looper is next idled. They fire
                // in created-then-changed order on a copy of the callback list.
                Handler(Looper.getMainLooper()).post {
                    callbacks.toList().forEach { it.surfaceCreated(this); it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height) }
                }
            }
        }

        @Implementation
        override fun getHolder(): SurfaceHolder = holder
    }

    /** Planes for Robolectric's ImageReader images: YUV with [luma], JPEG holding [jpeg]. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class SurfaceImageShadow : ShadowImageReader.ShadowSurfaceImage() {
        /**
         * Built once per image on the first getPlanes call. Example: 640x480 YUV gives a
         * 307200-byte Y plane (row stride 640, pixel stride 1) and two 76800-byte chroma planes
         * (row stride 320) filled with 0x80, the neutral chroma value.
         */
        private val made by lazy {
            val w = getWidth(); val h = getHeight()
            // A JPEG image has one plane holding the whole [jpeg] array, with strides 0.
            if (getFormat() == ImageFormat.JPEG) arrayOf<Image.Plane>(Plane(ByteBuffer.wrap(jpeg), 0, 0))
            else arrayOf<Image.Plane>(Plane(ByteBuffer.wrap(ByteArray(w * h) { luma(it % w, it / w).toByte() }), w, 1),
                Plane(ByteBuffer.wrap(ByteArray(w * h / 4) { -128 }), w / 2, 1), Plane(ByteBuffer.wrap(ByteArray(w * h / 4) { -128 }), w / 2, 1))
        }

        @Implementation
        fun getPlanes(): Array<Image.Plane> = made
    }

    /**
     * Plane that reports the given strides and returns the same buffer every time.
     */
    class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer() = buffer
    }
}

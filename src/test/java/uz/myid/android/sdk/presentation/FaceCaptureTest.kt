/*
 * Drives the face-capture screen end to end under Robolectric with a fake camera, then checks its
 * overlay rules in isolation. open has a Host activity launch the FACE entry through
 * takeUserResult, builds MyIdFaceDetection from the intent the host started, and waits for the
 * camera to stream. show paints one synthetic frame through FakeCamera.luma and returns the
 * message it brings. hostResult keeps feeding frames until the screen finishes, then relays its
 * result back to the host. open sets the host and launched fields that hostResult reads, so it
 * must run first in each test; the last two tests call FaceGraphicView's ring check and
 * FaceStateCallback directly with handmade boxes and Face values.
 */
package uz.myid.android.sdk.presentation

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import app.vision.DetectionListener
import app.vision.FaceDetectorProcessor
import appconfig.AppConfig
import camera.FakeCamera
import com.google.mlkit.vision.face.Face
import faceoverlay.FaceStateCallback
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import mrz.MrzResult
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.*
import uz.myid.android.sdk.capture.faceId.FaceGraphicView

/**
 * The shadows named here come from FakeCamera, which the Before step installs into the application
 * for each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeCamera.SessionShadow::class, FakeCamera.SurfaceViewShadow::class, FakeCamera.SurfaceImageShadow::class])
class FaceCaptureTest {
    /** A host app: opens the library with createIntent and keeps what takeUserResult hands back. */
    class Host : FragmentActivity(), MyIdResultListener {
        /**
         * Every listener callback lands here in order; hostResult takes single(), so a missing or
         * a second callback fails the test.
         */
        val results = mutableListOf<Any>()
        /**
         * Built as a field, so it exists before Robolectric's setup() starts the activity; open
         * launches the library intent through it.
         */
        val launcher = takeUserResult(this)
        override fun onSuccess(result: MyIdResult) { results += result }
        override fun onError(exception: MyIdException) { results += exception }
        /**
         * Exit carries no payload, so it is recorded as a marker string beside the results and
         * exceptions.
         */
        override fun onUserExited() { results += "exited" }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * open assigns host and launched and hostResult reads both, so hostResult only works after
     * open in the same test.
     */
    private lateinit var host: Host
    private lateinit var launched: Intent

    /**
     * Installed before each test, so the screen meets the fake camera from its first lifecycle
     * call.
     */
    @Before fun camera() = FakeCamera.install(app)

    /**
     * Shutting the provider down and idling lets pending camera work finish before the next test
     * installs the camera again.
     */
    @After fun shutdown() { ProcessCameraProvider.getInstance(app).get().shutdownAsync(); FakeCamera.idle(5) }

    /** The host opens FACE entry; the face screen starts from the intent the host launched. */
    private fun open(photo: Boolean = false): MyIdFaceDetection {
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.launcher.launch(MyIdClient().createIntent(host, MyIdConfig.Builder("c").withEntryType(MyIdEntryType.FACE).withPhoto(photo).build()))
        // Robolectric records the started activity without creating it; the test takes that intent
        // and builds the screen from it, as the system would.
        launched = shadowOf(host).nextStartedActivityForResult.intent
        // Waits, for up to 300 idle rounds, until FakeCamera.streaming, so frames sent afterwards
        // have a running camera to go through.
        return Robolectric.buildActivity(MyIdFaceDetection::class.java, launched).setup().get().also { FakeCamera.idle(300) { FakeCamera.streaming } }
    }

    /** The camera streams until the screen ends; its result goes back to the host as the system does. */
    private fun hostResult(face: MyIdFaceDetection): Any {
        // Sends a frame per round, up to 200 rounds, until the screen is finishing, so a countdown
        // or capture in progress can complete.
        FakeCamera.idle(200) { FakeCamera.frame(); face.isFinishing }
        // The screen's result code and intent go to the host's pending request, which is how
        // takeUserResult's callback gets to run.
        shadowOf(host).receiveResult(launched, shadowOf(face).resultCode, shadowOf(face).resultIntent)
        return host.results.single()
    }

    /** A frame with an upright [w] x [h] face in the middle (none when 0); the message it brings. */
    private fun show(face: MyIdFaceDetection, w: Int, h: Int): String {
        // front camera: 640x480 sensor frames, upright after 270 degrees, so the upright height runs along x
        FakeCamera.luma = { x, y -> if (abs(x - 320) * 2 < h && abs(y - 240) * 2 < w) 200 else 50 }
        Thread.sleep(850)   // FaceDetectorProcessor updates the overlay at most once per 800 ms (wall clock)
        // If the new frame brings the same message as before, the wait below runs all 300 rounds
        // and returns that same text; each call in these tests expects a message different from
        // the one before.
        val before = face.messageView!!.text.toString()
        // For show(face, 80, 100) the bright pixels cover x 271..369 and y 201..279 of the 640x480
        // frame over a background of 50; the stub detector boxes them and, after the 270 degree
        // turn, reports a face 79 wide and 99 tall in the 480x640 upright frame.
        FakeCamera.frame()
        FakeCamera.idle(300) { face.messageView!!.text.toString() != before }
        return face.messageView!!.text.toString()
    }

    @Test
    fun `face frames guide the user, a held face is captured and the host gets the photo`() {
        // The capture returns a 320x240 JPEG; the result check compares width and height as a set,
        // so either orientation passes.
        FakeCamera.jpeg = FakeCamera.jpeg(320, 240)
        val face = open(photo = true)
        val view = face.graphicView!!
        // The laid-out view is square to within a tenth of its width.
        assertTrue(view.width > 0 && abs(view.width - view.height) < view.width / 10)
        assertEquals(face.getString(R.string.myid_title_face_zoom_out), show(face, 80, 100))
        assertEquals(face.getString(R.string.myid_title_face_zoom_in), show(face, 240, 560))
        // A blank frame has uniform luma 50, so the stub detector finds no face.
        assertEquals(face.getString(R.string.myid_title_face_in_oval), show(face, 0, 0))
        // 280x340 passes every check; detected faces carry frontal angles and open eyes, so the
        // countdown starts.
        assertEquals(face.getString(R.string.myid_title_hold_steady), show(face, 280, 340))
        FakeCamera.idle(30) { face.delayView!!.visibility == View.VISIBLE }
        assertEquals("1", face.delayView!!.text.toString())
        // Up to 40 rounds of a frame, two idle rounds and 100 ms of wall clock (about 4 s) give
        // the countdown's Timer time to run and the capture time to end the screen; the loop stops
        // as soon as the screen finishes.
        for (i in 0 until 40) { if (face.isFinishing) break; FakeCamera.frame(); FakeCamera.idle(2); Thread.sleep(100) }

        val result = hostResult(face) as MyIdResult
        // A successful capture carries no code.
        assertNull(result.code)
        assertEquals(setOf(320, 240), setOf(result.bitmap!!.width, result.bitmap!!.height))
        // withPhoto(true) leaves the encoded photo in AppConfig.cachedBytes; only its first four
        // bytes are compared.
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71), AppConfig.cachedBytes!!.copyOf(4))   // PNG
    }

    @Test
    fun `without withPhoto the captured photo is not kept`() {
        // A non-null seed makes the final null check prove that the screen cleared the cache, not
        // that it was never set.
        AppConfig.cachedBytes = byteArrayOf(1)
        val face = open(photo = false)
        // onClosed is the listener call whose absence the last test checks after a lost face;
        // calling it here captures without guiding a face in first.
        face.onClosed()
        assertNull((hostResult(face) as MyIdResult).bitmap)
        assertNull(AppConfig.cachedBytes)
    }

    @Test
    fun `a capture error ends the screen with 101 and its message`() {
        val face = open()
        // Set after open, so the camera starts normally and only the capture fails.
        FakeCamera.failCapture = true
        face.onClosed()
        val error = hostResult(face) as MyIdException
        assertEquals(101, error.code)
        assertTrue(error.message!!.isNotEmpty())
    }

    @Test
    fun `camera permission denied gives 102`() {
        // Denied before open, so the screen has to ask for the permission.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val face = open()
        // Robolectric records the request without answering it; the next line answers it with a
        // denial.
        val request = shadowOf(face).lastRequestedPermission
        face.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(102, (hostResult(face) as MyIdException).code)
        assertFalse(FakeCamera.streaming)
    }

    /**
     * Records every text with its progress in order, so last() is what the overlay most recently
     * asked to show; closed turns true on onClosed.
     */
    private class Listener : DetectionListener {
        val texts = mutableListOf<Pair<String, Int>>()
        var closed = false
        override fun onMrzFound(mrz: MrzResult) {}
        override fun onTextDetected(text: String, progress: Int) { texts += text to progress }
        override fun onNothingFound() {}
        override fun onClosed() { closed = true }
    }

    /**
     * Lays the view out at exactly 320x320, which fixes the circle that the ring tests measure
     * against.
     */
    private fun graphicView(listener: Listener) = FaceGraphicView(app).apply {
        setCameraListener(listener)
        measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY))
        layout(0, 0, 320, 320)
    }

    @Test
    fun `ring bands are 70-90 percent of the height, 65-95 while counting down, inside the circle`() {
        val ring = graphicView(Listener()).faceOverlay!!
        // the circle spans 8..312 on both axes (radius 160 - 8); the ratio is box height / 320
        for ((box, progress, expected) in listOf(
            Triple(RectF(60f, 20f, 260f, 300f), 0, "100"),   // 0.875
            Triple(RectF(60f, 50f, 260f, 270f), 0, "110"),   // 0.6875
            Triple(RectF(60f, 50f, 260f, 270f), 1, "100"),
            Triple(RectF(60f, 55f, 260f, 260f), 2, "110"),   // 0.64
            Triple(RectF(60f, 10f, 260f, 300f), 0, "101"),   // 0.906
            Triple(RectF(60f, 10f, 260f, 300f), 2, "100"),
            Triple(RectF(60f, 0f, 260f, 310f), 1, "001"),    // 0.969, above the circle
            Triple(RectF(4f, 20f, 260f, 300f), 0, "000"))) {
            // Example: RectF(60, 50, 260, 270) is 220 tall and 220 / 320 = 0.6875, below 0.70, so
            // with progress 0 small is set (110). It is still at least 0.65, so with progress 1 it
            // passes (100). The first flag holds while the box stays inside 8..312; a left edge of
            // 4 clears it.
            var got = ""
            ring.checkDetection(box, progress) { inRange, small, close -> got = listOf(inRange, small, close).joinToString("") { if (it) "1" else "0" } }
            // The box and progress form the failure message, so a failing row names itself.
            assertEquals("$box $progress", expected, got)
        }
    }

    @Test
    fun `first failing check wins, losing the face resets the countdown`() {
        val listener = Listener()
        val view = graphicView(listener)
        // The box size does not matter here, because the callback receives the ring flags
        // directly.
        val box = Rect(0, 0, 10, 10)
        // headEulerAngleY 10.5 fails the rotation check and a closed left eye fails the eye check,
        // so this face shows which check the flags reach first.
        val turned = Face(box, headEulerAngleY = 10.5f, leftEyeOpenProbability = 0f)
        // Flags are inRange, small, close. small beats close (011), close beats leaving the oval
        // (001 vs 000), and head rotation and then the eyes only count once the face is inside
        // with neither set. An eye at 0.49 or a null probability fails, while 10 degree angles
        // pass.
        for ((input, expected) in listOf(
            "011" to turned to R.string.myid_title_face_zoom_out,
            "001" to turned to R.string.myid_title_face_zoom_in,
            "000" to turned to R.string.myid_title_face_in_oval,
            "100" to turned to R.string.myid_title_face_head_rotation,
            "100" to Face(box, -10f, 10f, 10f, 0.5f, 0.49f) to R.string.myid_title_face_eye_open,
            "100" to Face(box, leftEyeOpenProbability = null) to R.string.myid_title_face_eye_open)) {
            val (flags, face) = input
            // FaceStateCallback is built per face and invoked directly with the three flags.
            FaceStateCallback(view, face)(flags[0] == '1', flags[1] == '1', flags[2] == '1')
            assertEquals(app.getString(expected), listener.texts.last().first)
        }
        // every check passes: the countdown starts (a 1000 ms Timer posting to the main thread)
        FaceStateCallback(view, Face(box, 10f, -10f, 10f, 0.5f, 0.5f))(true, false, false)
        // The hold message comes with progress 1, the first countdown step.
        val holding = app.getString(R.string.myid_title_hold_steady) to 1
        // Idles, for at most 100 rounds, until the Timer's post lands on the main thread.
        FakeCamera.idle(100) { listener.texts.last() == holding }
        assertEquals(holding, listener.texts.last())
        // the face is lost: the default text, progress 0, and no capture after the countdown's time
        FaceDetectorProcessor(app, view).onSuccess(emptyList(), 640f, 480f)
        // 2.2 s of wall clock outlasts the 1000 ms Timer, so any capture still scheduled would
        // have fired; idling then runs whatever it posted.
        Thread.sleep(2200); FakeCamera.idle(3)
        assertEquals(app.getString(R.string.myid_title_face_in_oval) to 0, listener.texts.last())
        // closed still false means the countdown never reached onClosed.
        assertFalse(listener.closed)
    }
}

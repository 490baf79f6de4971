/*
 * Runs the AUTH entry end to end under Robolectric, with the fake camera set up before each test
 * and one StandIn process shared by the whole class. [verify] works as a host would. It registers
 * a listener, launches createIntent's intent and builds the face screen from the recorded start.
 * It waits for the camera to stream, then ends the capture and pumps frames until the screen
 * finishes. Last, it feeds the screen's result back to the host. [calls] reads only the StandIn
 * log lines added after a given count, so each check sees just its own requests.
 */
package app.idverify

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import camera.FakeCamera
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.MyIdResultListener
import uz.myid.android.sdk.capture.takeUserResult
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** AUTH entry as a host app opens it: camera capture -> the stand-in's four calls -> the host's listener. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeCamera.SessionShadow::class, FakeCamera.SurfaceViewShadow::class, FakeCamera.SurfaceImageShadow::class])
class VerificationFlowTest {
    companion object {
        /**
         * The process and its log are shared by every test in the class, so tests mark their
         * starting log size rather than expecting an empty log.
         */
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before fun camera() = FakeCamera.install(app)

    /**
     * Shuts the camera provider down and gives it five 100 ms looper steps, so the next test's
     * install starts with no open session.
     */
    @After fun shutdown() { ProcessCameraProvider.getInstance(app).get().shutdownAsync(); FakeCamera.idle(5) }

    /** Opens AUTH from a host, [sent] sees what the screen hands the view model, the screen takes its
     *  photo; returns what the host's listener got. */
    private fun verify(config: MyIdConfig.Builder, sent: (VerificationViewModel) -> Unit = {}): Any? {
        // Holds whatever the last listener callback received. It stays null if none fired.
        var got: Any? = null
        val hostCtl = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val host = hostCtl.get()
        // Registration happens before start and resume, because an AndroidX activity result
        // registration must precede the STARTED state.
        val launcher = host.takeUserResult(object : MyIdResultListener {
            override fun onSuccess(result: MyIdResult) { got = result }
            override fun onError(exception: MyIdException) { got = exception }
            override fun onUserExited() { got = "exited" }
        })
        hostCtl.start().resume()
        // Every run adds a valid birth date that is more than 14 days old to the caller's builder.
        launcher.launch(MyIdClient().createIntent(host, config.withBirthDate("01.01.1990").build()))
        // Robolectric records the start instead of launching it, and the recorded intent is used
        // to build the face screen directly.
        val started = shadowOf(host).nextStartedActivityForResult
        val face = Robolectric.buildActivity(MyIdFaceDetection::class.java, started.intent).setup().get()
        // Up to 300 steps of 100 ms, stopping as soon as the session has set a repeating request.
        FakeCamera.idle(300) { FakeCamera.streaming }
        // Fails with a null pointer exception if the screen has no presenter yet.
        sent(face.presenter!!)
        // what the screen does once the face was held long enough
        face.onClosed()
        // the main looper's clock moves only when told: the token request waits 1 s on it
        FakeCamera.idle(600, 50) { FakeCamera.frame(); face.isFinishing }
        // Hands the face screen's result code and data to the host as the answer to the recorded
        // start, which is how the host's listener gets called.
        shadowOf(host).receiveResult(started.intent, shadowOf(face).resultCode, shadowOf(face).resultIntent)
        FakeCamera.idle()
        return got
    }

    /** The calls the stand-in answered since [from] lines of its log: "host/path -> status". */
    private fun calls(from: Int) = StandIn.log.readLines().drop(from).map { it.substringAfter(' ') }

    @Test
    fun capturedPhotoEndsWithTheServiceCode() {
        // Later requests are counted from this log size, so lines written by earlier tests are
        // ignored.
        var from = StandIn.log.readLines().size
        val ok = verify(MyIdConfig.Builder("client-1").withPassportData("AA1234567").withExternalId("user-1").withPhoto(true)) {
            // A passport-style value goes to passportData, and the birth date reaches the view
            // model reformatted from dd.MM.yyyy to yyyy-MM-dd.
            assertEquals(listOf("AA1234567", "", "1990-01-01"), listOf(it.passportData, it.personalCode, it.birthDate))
        }
        ok as MyIdResult
        assertEquals(32, ok.code?.length)
        assertNotNull(ok.bitmap)
        // The four requests must come in this order, each answered with the status shown.
        assertEquals(listOf("api.example/api/v1/oauth2/authorization -> 302",
            "api.example/api/v1/authentication/sdk-authentication-request-task -> 200",
            "sdk-auth.example/api/v1/authentication/sdk-authentication-request-status -> 200",
            "api.example/api/v1/oauth2/authorize-client -> 302"), calls(from))

        // a personal number instead of passport data, the debug hosts, no photo asked for
        from = StandIn.log.readLines().size
        // A 14-digit value passed as passport data is moved into personalCode. DEBUG mode switches
        // every request to the other hosts listed below.
        val debug = verify(MyIdConfig.Builder("client-1").withPassportData("12345678901234").withBuildMode(MyIdBuildMode.DEBUG)) {
            assertEquals(listOf("", "12345678901234"), listOf(it.passportData, it.personalCode))
        }
        debug as MyIdResult
        assertEquals(32, debug.code?.length)
        assertNull(debug.bitmap)
        assertEquals(listOf("debug-api.example/api/v1/oauth2/authorization -> 302",
            "api-debug.example/api/v1/authentication/sdk-authentication-request-task -> 200",
            "staging.sdk-auth.example/api/v1/authentication/sdk-authentication-request-status -> 200",
            "staging-api.example/api/v1/oauth2/authorize-client -> 302"), calls(from))
    }

    @Test
    fun emptyClientIdEndsWith103AndTheServiceText() {
        // The cast throws if the listener got a result or "exited" instead of an exception.
        val err = verify(MyIdConfig.Builder("").withPassportData("AA1234567")) as MyIdException
        assertEquals("client_id is required", err.message)
        assertEquals(103, err.code)
    }
}

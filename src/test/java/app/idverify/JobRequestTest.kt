/*
 * Builds a VerificationViewModel on a Ktor MockEngine that records the request body and always
 * answers 422. It then sets the view model's fields and the global AppConfig ids, submits, and
 * waits for the failure state. Finally it checks the error message, the code 103, and the JSON
 * field names and values sent.
 */
package app.idverify

import android.os.Looper
import appconfig.AppConfig
import auth.AuthRepository
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.Resource

/** What submitJob sends from the view model's fields, and a refused job reaching the state as 103. */
@RunWith(RobolectricTestRunner::class)
class JobRequestTest {

    @Test
    fun submitJobSendsTheJobRequest() {
        var body = ""
        // The mock keeps only the last body it saw; the 422 payload's first detail msg is what the
        // failure must carry.
        val vm = VerificationViewModel(AuthRepository(HttpClient(MockEngine {
            body = (it.body as TextContent).text
            respond("""{"detail":[{"msg":"refused"}]}""", HttpStatusCode.UnprocessableEntity)
        })))
        AppConfig.clientId = "client-1"
        AppConfig.externalId = "user-1"
        // Lowercase on purpose: the request is expected to carry it uppercased.
        vm.passportData = "aa1234567"
        vm.personalCode = "12345678901234"
        vm.birthDate = "1990-01-01"
        vm.photoData = "data:image/png;base64,AAAA"
        vm.deviceId = "uuid-1"
        vm.oauth2Id = "oauth-1"
        vm.submitJob()
        // Polls for up to ten seconds, idling the main looper each round so posted work runs.
        val end = System.currentTimeMillis() + 10_000
        while (vm.stateFlow.value !is Resource.Failure && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // After a timeout the cast fails with ClassCastException, failing the test.
        val failure = vm.stateFlow.value as Resource.Failure
        assertEquals("refused", failure.exception.message)
        assertEquals(103, failure.exception.code)

        val job = JSONObject(body)
        assertEquals("12345678901234", job.getString("pinfl"))
        assertEquals("AA1234567", job.getString("pass_data"))
        assertEquals("1990-01-01", job.getString("birth_date"))
        assertEquals("data:image/png;base64,AAAA", job.getJSONObject("photo_from_camera").getString("front"))
        assertEquals("uuid-1", job.getJSONObject("device").getString("uuid"))
        assertEquals("oauth-1", job.getString("oauth2_id"))
        assertEquals("client-1", job.getString("client_id"))
        assertEquals("user-1", job.getString("external_id"))
    }
}

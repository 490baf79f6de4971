/*
 * Each [handled] call builds a MockEngine client that answers any request with one status and
 * body, with redirects off so 3xx responses reach the code. It passes the response through
 * handleSuccess, then handleRedirect, then handleErrorResponse, each taking the previous call's
 * return value. It returns the comma-joined list of callbacks that ran.
 */
package auth

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which of the chained handlers takes a response, and the message an error body gives. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    private fun handled(status: Int, body: String = ""): String = runBlocking {
        // Without followRedirects = false, Ktor would try to follow the 3xx response instead of
        // returning it.
        val client = HttpClient(MockEngine { respond(body, HttpStatusCode.fromValue(status)) }) { followRedirects = false }
        val repo = AuthRepository(client)
        val seen = mutableListOf<String>()
        repo.handleSuccess(client.get("https://api.example/")) { seen += "success" }
            .let { repo.handleRedirect(it) { seen += "redirect" } }
            .let { repo.handleErrorResponse(it) { message -> seen += "error: $message" } }
        // Empty when no handler claimed the status.
        seen.joinToString()
    }

    @Test
    fun statusRanges() {
        // Taken together these bounds show 200-299 as success, 300-399 as redirect and 400-599 as
        // error, with 199 and 600 claimed by none.
        assertEquals("success", handled(200))
        assertEquals("success", handled(299))
        assertEquals("redirect", handled(302))
        assertEquals("redirect", handled(399))
        assertEquals("error: no", handled(400, """{"error":"no"}"""))
        // For 5xx statuses the whole body is the message, even when it is JSON with an error
        // field.
        assertEquals("error: {\"error\":\"down\"}", handled(503, """{"error":"down"}"""))
        assertEquals("error: down", handled(599, "down"))
        assertEquals("", handled(199))
        assertEquals("", handled(600))
    }

    @Test
    fun errorBodies() {
        // A non-empty "error" wins over detail. An empty one falls back to the first detail "msg",
        // and with neither the fixed text is used. A body that is not JSON is passed through as it
        // is.
        assertEquals("error: no", handled(404, """{"error":"no","detail":[{"msg":"other"}]}"""))
        assertEquals("error: field required", handled(422, """{"error":"","detail":[{"msg":"field required"}]}"""))
        assertEquals("error: Error while getting data from server", handled(401, """{"error":"","detail":[]}"""))
        assertEquals("error: Error while getting data from server", handled(401, "{}"))
        assertEquals("error: Bad Gateway <html>", handled(499, "Bad Gateway <html>"))
    }
}

/*
 * Reads the whole response body as text, decodes it with Gson into an AccessTokenResponse, and
 * passes it with the response headers to the repository's emitResult.
 */
package auth

import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import uz.myid.android.sdk.data.model.AccessTokenResponse

internal class ParseResponse(
    private val repository: AuthRepository,
    private val flowCollector: FlowCollector<Resource<AccessTokenResponse>>
) {
    suspend operator fun invoke(response: HttpResponse) {
        // The body is read in full before decoding, so a malformed body makes Gson throw here.
        val result = response.bodyAsText().let {
            Gson().fromJson(it, AccessTokenResponse::class.java)
        }

        val headers = response.headers
        repository.emitResult(flowCollector, result, headers)
    }
}

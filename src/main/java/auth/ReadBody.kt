/*
 * Reads the entire response body as text and passes it unparsed to the repository's emitMyIdError,
 * so the raw body becomes the reported error.
 */
package auth

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import uz.myid.android.sdk.data.model.AccessTokenResponse

internal class ReadBody(
    private val repository: AuthRepository,
    private val flowCollector: FlowCollector<Resource<AccessTokenResponse>>
) {
    suspend operator fun invoke(response: HttpResponse) {
        val error = response.bodyAsText()
        repository.emitMyIdError(flowCollector, error)
    }
}

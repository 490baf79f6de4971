/*
 * Runs as a flow block that posts an authorize-client request and emits its outcome as Resource
 * values. Loading(true) goes out first, then the response passes through the repository's success,
 * redirect and error handlers in that order.
 */
package auth

import appconfig.AppConfig
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import uz.myid.android.sdk.capture.MyIdBuildMode

internal class AuthorizeClientFlow(
    private val repository: AuthRepository,
    private val oauth2Id: String,
    private val authorization: String
) : suspend (FlowCollector<Resource<String>>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Resource<String>>) {
        collector.emit(Resource.Loading(true))
        repository.client.post {
            // DEBUG build mode targets the staging host; every other mode uses the production
            // host.
            url(if (AppConfig.buildMode == MyIdBuildMode.DEBUG) "https://staging-api.example/api/v1/oauth2/authorize-client" else "https://api.example/api/v1/oauth2/authorize-client")
            parameter("oauth2_id", oauth2Id)
            header(HttpHeaders.Authorization, authorization)
        }.let { response ->
            // Each handler receives the response returned by the previous one.
            repository.handleSuccess(response) {
                val body = it.bodyAsText()
                // Success and redirect both emit the body text together with the response headers.
                repository.emitResult(collector, body, it.headers)
            }
        }.let { response ->
            repository.handleRedirect(response) {
                val body = it.bodyAsText()
                repository.emitResult(collector, body, it.headers)
            }
        }.let { response ->
            repository.handleErrorResponse(response) {
                // Error responses are handed whole to the repository for emission.
                repository.emitMyIdError(collector, it)
            }
        }
    }
}

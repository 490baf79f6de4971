/*
 * Requests an OAuth2 authorization from a host chosen by build mode and reports the outcome as a
 * flow of Resource values. Collecting the flow emits Loading, sends a GET with the stored client
 * parameters through the repository's client, then passes the response through the repository's
 * success, redirect and error handlers in that order, each writing into the same collector.
 */
package auth

import appconfig.AppConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import result.Resource
import uz.myid.android.sdk.capture.MyIdBuildMode

class AuthorizationFlow(
    private val repository: AuthRepository,
    private val clientId: String,
    private val responseType: String,
    private val scope: String,
    private val method: String
) {
    /**
     * The flow is cold, so each collection sends a new request.
     */
    fun asFlow(): Flow<Resource<String>> = flow {
        emit(Resource.Loading(true))
        val client = repository.client

        // Only DEBUG selects the debug host; any other mode uses the production one.
        val baseUrl = if (AppConfig.buildMode == MyIdBuildMode.DEBUG) {
            "https://debug-api.example/api/v1"
        } else {
            "https://api.example/api/v1"
        }
        val url = "$baseUrl/oauth2/authorization"

        val request = HttpRequestBuilder().apply {
            url(url)
            parameter("client_id", clientId)
            parameter("response_type", responseType)
            parameter("scope", scope)
            // Qualified because inside apply a bare method would mean the builder's HTTP method,
            // set below.
            parameter("method", this@AuthorizationFlow.method)

            method = HttpMethod.Get
        }

        val statement = HttpStatement(request, client)

        val response = statement.execute()

        // Each handler consumes the response it recognises and passes the response on to the next one
        val afterSuccess = repository.handleSuccess(response) { resp ->
            repository.emitResult(this@flow, resp.bodyAsText(), resp.headers)
        }
        val afterRedirect = repository.handleRedirect(afterSuccess) { resp ->
            repository.emitResult(this@flow, resp.bodyAsText(), resp.headers)
        }
        repository.handleErrorResponse(afterRedirect) { errorJson ->
            repository.emitMyIdError(this@flow, errorJson)
        }
    }
}

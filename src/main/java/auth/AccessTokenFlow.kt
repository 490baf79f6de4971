/*
 * Posts the access-token request as JSON and reports the outcome to a flow collector, emitting a
 * loading state first. Because the class is a suspend function of the collector, an instance can
 * serve as a flow body. The response then passes through three repository handlers in turn, each
 * bound to a helper that writes to the same collector.
 */
package auth

import com.google.gson.Gson
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import appconfig.AppConfig
import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.data.model.AccessTokenRequest
import uz.myid.android.sdk.data.model.AccessTokenResponse

internal class AccessTokenFlow(
    private val repository: AuthRepository,
    private val request: AccessTokenRequest,
) : suspend (FlowCollector<Resource<AccessTokenResponse>>) -> Unit {
    override suspend fun invoke(flowCollector: FlowCollector<Resource<AccessTokenResponse>>) {
        // Loading is emitted before the network call, so collectors see it ahead of any result or
        // error.
        flowCollector.emit(Resource.Loading(true))

        // Only the DEBUG build mode picks the staging base address, and every other mode picks the
        // production one. Both are joined to the same status path.
        val url = "${if (AppConfig.buildMode == MyIdBuildMode.DEBUG) "https://staging.sdk-auth.example/api/v1" else "https://sdk-auth.example/api/v1"}/authentication/sdk-authentication-request-status"
        repository.client.post(url){
            contentType(ContentType.Application.Json)
            setBody(Gson().toJson(request))
        }
            // each handler hands the response on to the next one
            .let { repository.handleSuccess(it, ParseResponse(repository, flowCollector)::invoke) }
            .let { repository.handleRedirect(it, ReadBody(repository, flowCollector)::invoke) }
            .let { repository.handleErrorResponse(it, EmitString(repository, flowCollector)::invoke) }
    }
}

/*
 * Posts a JobRequest as JSON to an authentication task endpoint and turns the HTTP response into
 * Resource emissions on the collector. Loading is emitted first, then the response passes through
 * the repository's success, redirect and error-response handlers in turn, each handler receiving
 * the value the previous one returned.
 */
package auth

import appconfig.AppConfig
import com.google.gson.Gson
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.data.model.JobRequest
import uz.myid.android.sdk.data.model.JobResponse

/**
 * Flow body that posts the job request and emits the parsed job response or an error.
 */
internal class JobRequestCollector(
    private val repository: AuthRepository,
    private val jobRequest: JobRequest
) : suspend (FlowCollector<Resource<JobResponse>>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Resource<JobResponse>>) {
        // Emitted before the request, so collectors see loading before any network call.
        collector.emit(Resource.Loading(true))

        // The debug host is used only when buildMode is DEBUG; every other mode uses the
        // production host.
        val urlString = if (AppConfig.buildMode == MyIdBuildMode.DEBUG)
            "https://api-debug.example/api/v1/authentication/sdk-authentication-request-task"
        else
            "https://api.example/api/v1/authentication/sdk-authentication-request-task"

        val response = repository.client.request(urlString) {
            contentType(ContentType.Application.Json)
            setBody(Gson().toJson(jobRequest))
            method = HttpMethod.Post
        }

        // Here the body is parsed into a JobResponse and emitted with the response headers; the
        // repository decides whether the response counts as successful.
        val successChecked = repository.handleSuccess(response) {
            val text = it.bodyAsText()
            val data = Gson().fromJson(text, JobResponse::class.java)
            repository.emitResult(collector, data, it.headers)
        }
        // Redirect and error bodies are passed on as raw text to emitMyIdError, not parsed.
        val redirectChecked = repository.handleRedirect(successChecked) { cont ->
            repository.emitMyIdError(collector, cont.bodyAsText())
        }
        repository.handleErrorResponse(redirectChecked) { text ->
            repository.emitMyIdError(collector, text)
        }
    }
}

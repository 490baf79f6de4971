/*
 * Routes an HTTP response by status class to caller callbacks and pushes fixed result sequences
 * onto a flow. Each handle method checks one disjoint range (2xx, 3xx, or 4xx and 5xx) and returns
 * the same response, so calls can be chained on one response and at most one of their callbacks
 * fires. For 4xx the body is turned into a single message; for 5xx the raw body is passed on. Each
 * emit helper sends Loading(false), then one outcome, then Idle, so collectors see loading end
 * before the result and a reset after it.
 */
package auth

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.sentry.Sentry
import kotlinx.coroutines.flow.FlowCollector
import app.core.ExceptionFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import result.Resource
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.ErrorResponse

class AuthRepository(@JvmField val client: HttpClient) {
    suspend fun handleErrorResponse(response: HttpResponse, onError: suspend (String?) -> Unit): HttpResponse {
        response.status.value.let { statusCode ->
            when (statusCode) {
                in 400..499 -> {
                    // The body text is read once and reused for both the JSON check and the Gson
                    // parse.
                    val responseText = response.bodyAsText()
                    val errorMessage = try {
                        // True if the text parses as a JSON object or array; plain text such as
                        // "Not found" fails both and is passed to onError as is.
                        val json = try {
                            JSONObject(responseText)
                            true
                        } catch (e: JSONException) {
                            try {
                                JSONArray(responseText)
                                true
                            } catch (e: JSONException) {
                                false
                            }
                        }

                        if (json) {
                            // An array body cannot map onto ErrorResponse, so Gson throws and the
                            // catch below supplies the message.
                            val errorResponse = Gson().fromJson(responseText, ErrorResponse::class.java)

                            // Precedence is a non-empty error field, then the first detail
                            // message, then a fixed fallback; for example
                            // {"error":"","detail":[{"message":"Bad code"}]} yields "Bad code".
                            if (!errorResponse.error.isNullOrEmpty()) {
                                errorResponse.error
                            } else if (errorResponse.detail?.firstOrNull()?.message.isNullOrEmpty()) {
                                "Error while getting data from server"
                            } else {
                                errorResponse.detail?.firstOrNull()?.message
                            }
                        } else {
                            responseText
                        }
                    } catch (e: Throwable) {
                        // Report the parsing failure; a failing report is reported in turn
                        try {
                            Sentry.captureException(Throwable("AuthRepository.parseJson: $e"))
                        } catch (t: Throwable) {
                            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${t.message}"))
                        }
                        // The exception message may be null, so onError can receive null.
                        e.message
                    }

                    onError.invoke(errorMessage)
                }
                in 500..599 -> {
                    // Server errors skip JSON parsing entirely.
                    val message = response.bodyAsText()
                    onError.invoke(message)
                }
                else -> {
                    // Do nothing
                }
            }
        }

        return response
    }

    suspend fun handleRedirect(response: HttpResponse, function: suspend (HttpResponse) -> Unit): HttpResponse {
        response.status.value.let { statusCode ->
            when (statusCode) {
                in 300..399 -> {
                    function(response)
                }
                else -> {
                    // Do nothing
                }
            }
        }

        return response
    }

    suspend fun handleSuccess(response: HttpResponse, function: suspend (HttpResponse) -> Unit): HttpResponse {
        response.status.value.let { statusCode ->
            when (statusCode) {
                in 200..299 -> {
                    function(response)
                }
                else -> {
                    // Do nothing
                }
            }
        }
        return response
    }

    /**
     * Loading is switched off before Success so collectors never show both at once; Idle then
     * resets the state.
     */
    suspend fun <T> emitResult(collector: FlowCollector<Resource<T>>, result: T, headers: Headers) {
        collector.emit(Resource.Loading(false))
        collector.emit(Resource.Success(result, headers))
        collector.emit(Resource.Idle)
    }

    /**
     * The message, which may be null, is wrapped with the fixed code 103 before being emitted as a
     * Failure.
     */
    suspend fun <T> emitMyIdError(collector: FlowCollector<Resource<T>>, message: String?) {
        collector.emit(Resource.Loading(false))
        collector.emit(
            Resource.Failure(
                MyIdException(
                    message,
                    103,
                )
            )
        )
        collector.emit(Resource.Idle)
    }

    suspend fun <T> emitThrowable(collector: FlowCollector<Resource<T>>, methodName: String, throwable: Throwable) {
        collector.emit(Resource.Loading(false))
        // The tag is built from methodName, so "login" gives "AuthRepository.login".
        collector.emit(Resource.Failure(ExceptionFactory.create("AuthRepository.$methodName", throwable)))
        collector.emit(Resource.Idle)
    }
}

/*
 * Exchanges the view model's OAuth2 id and authorization for an auth code. It collects an
 * authorize flow built from those fields on the IO dispatcher, and catches thrown errors with a
 * handler. The code taken from the redirect is written back into the view model. Both success and
 * failure reach collectors through the view model's shared state.
 */
package app.idverify

import android.net.Uri
import auth.AuthorizeClientFlow
import auth.AuthorizeErrorHandler
import app.core.ExceptionFactory
import result.Resource
import result.onFailure
import result.onSuccess
import io.ktor.http.Headers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Runs the authorize call on [Dispatchers.IO], catches its errors with [AuthorizeErrorHandler],
 * and stores the `code` query parameter of the returned `location` header as the auth code.
 */
internal class FetchCodeLambda(private val viewModel: VerificationViewModel){
    suspend operator fun invoke(){

        withContext(Dispatchers.IO) {
            flow(
               AuthorizeClientFlow(
                   repository = viewModel.repository,
                   oauth2Id = viewModel.oauth2Id,
                   authorization = viewModel.authorization
               )
            )
                .catch(
                    AuthorizeErrorHandler(
                    repository = viewModel.repository
                )
                )
                .flowOn(Dispatchers.IO)
                .collectLatest { result ->
                    result
                        .onSuccess {
                            try {
                                // If the success carries no headers, the non-null assertion
                                // throws, and the catch below turns that into a posted error.
                                val headers: Headers = headers!!
                                val uri = Uri.parse(headers["location"])
                                // A location without a code parameter yields an empty auth code,
                                // which is still reported as success.
                                viewModel.authCode = uri.getQueryParameter("code") ?: ""

                                // Loading(false) is set first so collectors can clear progress
                                // before they see the Success.
                                viewModel.mutableState.value = Resource.Loading(false)
                                viewModel.mutableState.value = Resource.Success(viewModel.authCode, null)

                            } catch (e: Throwable) {
                                viewModel.postError(
                                    error = ExceptionFactory.create(
                                        "AuthVM.getCodeFromHeader",
                                        e
                                    )
                                )
                            }
                        }
                        .onFailure {
                            // postError likewise clears loading before it posts the failure.
                            viewModel.postError(error = exception)
                        }
                }
        }
    }
}

/*
 * Starts an authorization flow on the IO dispatcher and handles each result it emits: on success
 * it stores the oauth2_id taken from the redirect location in the view model and then submits its
 * job, and on any failure it posts an error to the view model.
 */
package app.idverify

import android.net.Uri
import app.core.ExceptionFactory
import appconfig.AppConfig
import auth.AuthorizationFlow
import auth.OAuth2IdErrorHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOn
import result.onFailure
import result.onSuccess

class AuthFetchCoroutine(private val authVm: VerificationViewModel) {

    suspend fun run() = withContext(Dispatchers.IO) {
        val auth = authVm.repository
        // Exceptions thrown inside the flow go to OAuth2IdErrorHandler, and collectLatest cancels
        // unfinished handling of an earlier result when a newer one arrives.
        AuthorizationFlow(
            auth,
            AppConfig.clientId,
            "code",
            "address,contacts,doc_data,common_data",
            "strong"
        ).asFlow().catch(OAuth2IdErrorHandler(auth))
            .flowOn(Dispatchers.IO).collectLatest { apiResult ->
                apiResult.onSuccess {
                    // The OAuth2 id is passed as a query parameter of the redirect location
                    try {
                        // A null headers map throws here and is caught below, while a missing
                        // oauth2_id parameter does not throw and leaves oauth2Id as an empty
                        // string.
                        authVm.oauth2Id =
                            Uri.parse(headers!!["location"]).getQueryParameter("oauth2_id") ?: ""
                        // Runs only after oauth2Id holds the parsed id.
                        authVm.submitJob()
                    } catch (e: Throwable) {
                        authVm.postError(ExceptionFactory.create("AuthVM.getOAuth2IdFromHeader", e))
                    }
                }.onFailure {
                    authVm.postError(exception)
                }
            }
    }
}

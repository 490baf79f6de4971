/*
 * Requests an access token after a one-second pause, collecting the token flow on the IO
 * dispatcher with errors routed through CatchError. A successful result with no body re-submits
 * the job, and a body without a token posts an error. A usable token is stored as the
 * authorization value before the code fetch is launched.
 */
package app.idverify

import auth.AccessTokenFlow
import auth.CatchError
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import result.onFailure
import result.onSuccess
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.AccessTokenRequest

internal suspend fun VerificationViewModel.requestToken(request: AccessTokenRequest) {
    delay(1000L)
    withContext(Dispatchers.IO) {
        flow(AccessTokenFlow(repository, request))
            .catch(CatchError(repository))
            .flowOn(Dispatchers.IO)
            .collectLatest {
                it.onSuccess {
                    val response = data
                    if (response == null) submitJob()
                    else {
                        if (response.accessToken.isNullOrEmpty()) {
                            // Falls back to result code 103 when the response carries none, and
                            // keeps the result note as the exception message.
                            val exception = MyIdException(response.resultNote, response.resultCode ?: 103)
                            postError(exception)
                        } else {
                            // Joins type and token with one space, so type Bearer and token abc
                            // give Bearer abc.
                            authorization = "${response.tokenType} ${response.accessToken}"
                            viewModelScope.launch { FetchCodeLambda(this@requestToken)() }
                        }
                    }
                }.onFailure { postError(exception) }
            }
    }
}

/*
 * Sends a throwable from the token request to the repository under the label "getAccessToken". Its
 * shape matches a flow catch block.
 */
package auth

import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import uz.myid.android.sdk.data.model.AccessTokenResponse

internal class CatchError(
    private val repository: AuthRepository,
) : suspend (FlowCollector<Resource<AccessTokenResponse>>, Throwable) -> Unit {
    override suspend fun invoke(
        flowCollector: FlowCollector<Resource<AccessTokenResponse>>,
        error: Throwable
    ) {
        repository.emitThrowable(flowCollector, "getAccessToken", error)
    }
}

/*
 * Hands a possibly null error message unchanged to the repository's emitMyIdError for the stored
 * collector.
 */
package auth

import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import uz.myid.android.sdk.data.model.AccessTokenResponse

internal class EmitString(
    private val repository: AuthRepository,
    private val flowCollector: FlowCollector<Resource<AccessTokenResponse>>,
) {
    suspend operator fun invoke(error: String?)  {
        repository.emitMyIdError(flowCollector, error)
    }
}

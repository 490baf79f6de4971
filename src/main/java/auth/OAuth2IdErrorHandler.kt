package auth

import kotlinx.coroutines.flow.FlowCollector
import result.Resource

class OAuth2IdErrorHandler(
    private val repository: AuthRepository
) {
    /**
     * Tags the failure as "getOAuth2Id" and emits it into the given collector.
     */
    suspend operator fun invoke(flow: FlowCollector<Resource<String>>, e: Throwable) {
        repository.emitThrowable(flow, methodName = "getOAuth2Id", throwable = e)
    }
}

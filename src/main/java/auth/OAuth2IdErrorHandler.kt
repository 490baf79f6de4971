/*
 * Suspend function object that hands any throwable and its collector to the repository's
 * emitThrowable, labelled getOAuth2Id.
 */
package auth

import kotlinx.coroutines.flow.FlowCollector
import result.Resource

class OAuth2IdErrorHandler(
    private val repository: AuthRepository
) : suspend (FlowCollector<Resource<String>>, Throwable) -> Unit {
    override suspend fun invoke(flow: FlowCollector<Resource<String>>, e: Throwable) {
        repository.emitThrowable(flow, methodName = "getOAuth2Id", throwable = e)
    }
}

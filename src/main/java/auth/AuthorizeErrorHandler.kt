/*
 * Reports a failure during the authorize call by passing the error to the repository under the tag
 * "getCode".
 */
package auth

import kotlinx.coroutines.flow.FlowCollector
import result.Resource

internal class AuthorizeErrorHandler(
    private val repository: AuthRepository
) : suspend (FlowCollector<Resource<String>>, Throwable) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Resource<String>>, error: Throwable) {
        repository.emitThrowable(collector, "getCode", error)
    }
}

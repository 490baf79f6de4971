package auth

import kotlinx.coroutines.flow.FlowCollector
import result.Resource
import uz.myid.android.sdk.data.model.JobResponse

/**
 * Catch handler for the job request flow; forwards the failure to the repository.
 */
internal class ErrorHandler(
    private val repository: AuthRepository
) : suspend (FlowCollector<Resource<JobResponse>>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Resource<JobResponse>>,
        error: Throwable
    ) {
        // Every failure from the flow is forwarded with the "getJobId" label; nothing is rethrown
        // here.
        repository.emitThrowable(collector, "getJobId", error)
    }
}

/*
 * Routes each verification state to the face screen: loading toggles progress, success finishes
 * with its data, failure reports the error.
 */
package app.myid

import app.idverify.VerificationViewModel
import result.Resource
import result.onFailure
import result.onSuccess
import kotlinx.coroutines.flow.collectLatest
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class FaceStateCollector(
    private val viewModel: VerificationViewModel,
    private val detection: MyIdFaceDetection
) {

    suspend fun collect() {
        // collectLatest cancels handling of a state when a newer one arrives.
        viewModel.stateFlow.collectLatest { res ->
            val progressUpdater = ProgressUpdater(detection)
            if (res is Resource.Loading) {
                progressUpdater.invoke(res)
            }
            res.onSuccess(ResultTextHandler(detection))
                .onFailure(ErrorResultHandler(detection))
        }
    }
}

/*
 * Shows or hides the face screen's loading view per the loading flag, skipping it when absent.
 */
package app.myid

import result.Resource
import app.util.visibility
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class ProgressUpdater(
    private val detection: MyIdFaceDetection,
) : (Resource.Loading) -> Unit {
    override fun invoke(res: Resource.Loading) {
        detection.loadingView?.visibility(res.isLoading)
    }
}

/*
 * Finishes the face screen with the success data, which is cast to String and throws otherwise.
 */
package app.myid

import result.Resource
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class ResultTextHandler(
    private val detection: MyIdFaceDetection,
) : (Resource.Success<*>) -> Unit {
    override fun invoke(res: Resource.Success<*>) {
        detection.finishWithResult(res.data as String)
    }
}

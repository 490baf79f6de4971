/*
 * Reports a failure back to the caller: the exception's message and code become intent extras and
 * the face screen closes.
 */
package app.myid

import android.content.Intent
import result.Resource
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class ErrorResultHandler(
    private val detection: MyIdFaceDetection,
) : (Resource.Failure) -> Unit {
    override fun invoke(res: Resource.Failure) {
        val exc = res.exception
        val resultIntent = Intent().apply {
            putExtra("KEY_RESULT_MESSAGE", exc.message)
            putExtra("KEY_RESULT_MESSAGE_CODE", exc.code)
        }
        // 103 is the result code reported on failure
        detection.setResult(103, resultIntent)
        // Finishing after setResult delivers that intent to the calling activity.
        detection.finish()
    }
}

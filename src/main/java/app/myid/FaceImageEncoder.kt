/*
 * Encodes the captured face photo as a Base64 PNG data URI on the IO dispatcher, stores it on the
 * verification view model, sets the loading state and launches the auth fetch in the view model's
 * scope.
 */
package app.myid

import android.util.Base64
import androidx.lifecycle.viewModelScope
import app.idverify.AuthFetchCoroutine
import app.idverify.VerificationViewModel
import result.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class FaceImageEncoder(private val detection: MyIdFaceDetection) {

    suspend fun encode() {
        withContext(Dispatchers.IO) {
            val bytes: ByteArray = detection.photoBytes ?: ByteArray(0)
            val encodedString = Base64.encodeToString(bytes, Base64.DEFAULT)
            // Without a presenter the encoded data is dropped and no fetch is launched.
            val presenter: VerificationViewModel = detection.presenter ?: return@withContext
            presenter.photoData = "data:image/png;base64,$encodedString"
            presenter.mutableState.value = Resource.Loading(isLoading = true)
            presenter.viewModelScope.launch {
                AuthFetchCoroutine(presenter).run()
            }
        }
    }
}

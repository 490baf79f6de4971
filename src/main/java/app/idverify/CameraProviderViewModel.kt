/*
 * Obtains the camera provider and exposes it as LiveData. The first read of processCameraProvider
 * creates the LiveData and starts the provider lookup, whose listener runs on the main executor
 * and publishes the result.
 */
package app.idverify

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException

class CameraProviderViewModel(application: Application) : AndroidViewModel(application) {
	/**
	 * Null until the getter is first read; later reads find it non-null and return the same
	 * instance without starting another lookup.
	 */
	private var providerLiveData: MutableLiveData<ProcessCameraProvider>? = null

	// LiveData for attaching a callback listener to detect when ProcessCameraProvider is ready.
	val processCameraProvider: LiveData<ProcessCameraProvider>?
		get() {
			if (providerLiveData == null) {
				providerLiveData = MutableLiveData()
				val cameraProviderFuture = ProcessCameraProvider.getInstance(getApplication())
				cameraProviderFuture.addListener(
					{ publishCameraProvider(this, cameraProviderFuture) },
					ContextCompat.getMainExecutor(getApplication())
				)
			}
			return providerLiveData
		}

	companion object {
		private fun publishCameraProvider(
			viewModel: CameraProviderViewModel,
			cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
		) {
			// Set the result into the LiveData.
			try {
				// The listener runs only after the future completes, so get() returns without
				// waiting, and setting value directly is allowed because this runs on the main
				// thread. A failed lookup is only printed and leaves the LiveData without a value.
				viewModel.providerLiveData!!.value = cameraProviderFuture.get()
			} catch (e: ExecutionException) {
				e.printStackTrace()
			} catch (e: InterruptedException) {
				e.printStackTrace()
			}
		}
	}
}

package app.idverify

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import appconfig.AppConfig
import auth.AuthRepository
import auth.ErrorHandler
import auth.JobRequestCollector
import result.Resource
import result.onFailure
import result.onSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.AccessTokenRequest
import uz.myid.android.sdk.data.model.JobRequest
import app.myid.FaceStateCollector
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class VerificationViewModel(
    internal val repository: AuthRepository,

    ) : ViewModel() {
    /**
     * Current state of the authorization and job requests, exposed read-only as [stateFlow].
     */
    internal val mutableState = MutableStateFlow<Resource<String>>(Resource.Idle)
    val stateFlow = mutableState.asStateFlow()

    /**
     * Reads jobId when called, so it must run only after jobId is assigned. The launch is
     * cancelled with viewModelScope when the view model is cleared.
     */
    companion object{
        private fun requestAccessToken(model: VerificationViewModel){
            val request = AccessTokenRequest(model.jobId)
            model.viewModelScope.launch {
                model.requestToken(request)
            }
        }
    }

    /**
     * Inputs for submitJob. Each starts empty and is sent as-is unless set beforehand.
     */
    var passportData = ""
    var personalCode = ""
    var photoData = ""
    var deviceId = ""
    var oauth2Id = ""
    var jobId = ""
    var birthDate = ""
    var authCode = ""
    var authorization = ""


    fun submitJob(){
            val series = passportData.uppercase()
            val photo = JobRequest.PhotoFromCamera(photoData)
            val device = JobRequest.Device(
                uuid = deviceId,
                device = JobRequest.Device.DeviceInfo(
                    model = Build.MODEL ?: "Unknown",
                    manufacturer = Build.MANUFACTURER ?: "Unknown",
                    sdkVersion = "2.0.7"
                )
            )
            // A null or empty id keeps JobRequest's default, so the request never carries an empty
            // client id.
            val clientId = AppConfig.clientId.takeUnless { it.isNullOrEmpty() }
            val job = JobRequest(
                pinfl = personalCode,
                passportData = series,
                birthDate = birthDate,
                photoFromCamera = photo,
                device = device,
                oauth2Id = oauth2Id,
                externalId = AppConfig.externalId
            ).let { if (clientId == null) it else it.copy(clientId = clientId) }

            // submitJob returns at once. The job runs in viewModelScope and stops if the view
            // model is cleared.
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    flow(
                        JobRequestCollector(
                            repository = repository,
                            jobRequest = job
                        )
                    )
                        .catch(
                            ErrorHandler(
                                repository = repository
                            )
                        )
                        .flowOn(Dispatchers.IO)
                        .collectLatest {
                            it.onSuccess {
                                // jobId is set first because requestAccessToken builds its request
                                // from it. A missing jobId still starts the token request, with an
                                // empty id.
                                jobId = data?.jobId ?: ""
                                requestAccessToken(this@VerificationViewModel)
                            }
                                .onFailure {
                                    postError(error = exception)
                                }}}
            }
    }


    /** Collects the state into [activity] while it is started: progress, result and errors. */
    suspend fun start(activity: MyIdFaceDetection) = FaceStateCollector(this, activity).collect()

    /**
     * Clears the loading state and posts the given [error] as a [Resource.Failure] state to the [mutableState].
     * This ensures the UI or state collectors are notified of the failure.
     *
     * @param error the exception to be reported as an error state.
     */
    fun postError(error: MyIdException) {
        // StateFlow conflates the two writes, so slow collectors may observe only the Failure.
        mutableState.value = Resource.Loading(false)
        mutableState.value = Resource.Failure(exception = error)
    }

}

package uz.myid.android.sdk.capture

import androidx.annotation.Keep

/**
 * Error delivered to [MyIdResultListener.onError], with the result or service code when known.
 */
@Keep
class MyIdException(
    message: String?,
    val code: Int?,
) : Exception(message)

/*
 * Three outcomes reach it: a MyIdResult, a MyIdException with an optional code, or the user
 * leaving.
 */
package uz.myid.android.sdk.capture

import androidx.annotation.Keep

/**
 * Receives the outcome of a launch registered with [takeUserResult].
 */
@Keep
interface MyIdResultListener {
    fun onSuccess(result: MyIdResult)
    fun onError(exception: MyIdException)
    fun onUserExited()
}

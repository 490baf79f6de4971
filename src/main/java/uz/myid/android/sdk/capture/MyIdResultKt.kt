@file:JvmName("MyIdResultKt")

package uz.myid.android.sdk.capture

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import appconfig.AppConfig
import uz.myid.android.sdk.R

/**
 * Registers a launcher for taking a MyID user result in the given
 * [FragmentActivity].
 *
 * @param listener Callback invoked on success, error, or user cancellation.
 * @return An [ActivityResultLauncher] that should be launched with the
 *         [Intent] produced by [MyIdClient.createIntent].
 */
@Keep
fun FragmentActivity.takeUserResult(listener: MyIdResultListener): ActivityResultLauncher<Intent> {
    // AndroidX requires this registration before the activity reaches STARTED, otherwise it throws
    // IllegalStateException. Call it during creation, not just before launching.
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        this.handleActivityResult(listener, activityResult)
    }
}

/**
 * Registers a launcher for taking a MyID user result in the given
 * [Fragment].
 *
 * @param listener Callback invoked on success, error, or user cancellation.
 * @return An [ActivityResultLauncher] that should be launched with the
 *         [Intent] produced by [MyIdClient.createIntent].
 */
@Keep
fun Fragment.takeUserResult(listener: MyIdResultListener): ActivityResultLauncher<Intent> {
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        this.handleFragmentResult(listener, activityResult)
    }
}

/** Parses the [ActivityResult] and delivers the outcome to [listener]. */
fun deliverResult(
    activityResult: ActivityResult,
    context: Context,
    listener: MyIdResultListener,
) {
    // There may be no data Intent, so extras can be null and every lookup below is null-safe.
    val extras = activityResult.data?.extras
    // Any code other than 100 to 103 ends up in onUserExited, including RESULT_OK and
    // RESULT_CANCELED.
    when (activityResult.resultCode) {
        100 -> {
            // The photo is read from AppConfig.cachedBytes, not the result Intent. Missing or
            // undecodable bytes give a null bitmap, and success is still reported.
            val bytes = AppConfig.cachedBytes
            val bitmap = bytes?.let {
                runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
            }
            val code = extras?.getString("KEY_RESULT_CODE")
            listener.onSuccess(MyIdResult(bitmap = bitmap, code = code))
        }
        101 -> {
            val message = extras?.getString("KEY_RESULT_MESSAGE")
            listener.onError(MyIdException(message, 101))
        }
        103 -> {
            val message = extras?.getString("KEY_RESULT_MESSAGE")
            // With no extras this is null. With extras but no such key, getInt returns 0.
            val messageCode = extras?.getInt("KEY_RESULT_MESSAGE_CODE")
            listener.onError(MyIdException(message, messageCode))
        }
        102 -> {
            listener.onError(
                MyIdException(
                    context.getString(R.string.myid_error_permissions),
                    102,
                )
            )
        }
        else -> listener.onUserExited()
    }
}

private fun FragmentActivity.handleActivityResult(
    listener: MyIdResultListener,
    activityResult: ActivityResult,
) {
    deliverResult(activityResult, this, listener)
}

private fun Fragment.handleFragmentResult(
    listener: MyIdResultListener,
    activityResult: ActivityResult,
) {
    // requireContext throws IllegalStateException if the fragment is no longer attached when the
    // result arrives.
    deliverResult(activityResult, requireContext(), listener)
}

package uz.myid.android.sdk.capture

import android.graphics.Bitmap
import androidx.annotation.Keep

/**
 * Result returned after a successful MyID capture flow.
 *
 * @property bitmap  The captured face photo, if any.
 * @property code    The result code, if any.
 */
@Keep
data class MyIdResult(
    val bitmap: Bitmap? = null,
    val code: String? = null,
)

/*
 * Gson model of an error body, where error maps by field name and detail by annotation.
 */
package uz.myid.android.sdk.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class ErrorResponse(
    @SerializedName("detail")
    val detail: List<Detail?>? = null,
    val error: String? = null
) {
    /**
     * Each detail's JSON msg maps to message, and list items may be null.
     */
    @Keep
    data class Detail(
        @SerializedName("msg")
        val message: String? = null
    )
}

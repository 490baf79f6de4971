/*
 * Gson request body that sends a job id under the JSON key job_id.
 */
package uz.myid.android.sdk.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AccessTokenRequest(
    @SerializedName("job_id")
    val jobId: String? = null
)

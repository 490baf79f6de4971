/*
 * Gson-mapped reply carrying job_id; jobId stays null when the key is absent.
 */
package uz.myid.android.sdk.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class JobResponse(
    @SerializedName("job_id")
    val jobId: String? = null,
)

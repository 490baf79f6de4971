/*
 * Gson model of an access-token reply; any key missing from the JSON leaves its field null.
 */
package uz.myid.android.sdk.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AccessTokenResponse(
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("token_type")
    val tokenType: String? = null,
    @SerializedName("result_note")
    val resultNote: String? = null,
    @SerializedName("result_code")
    val resultCode: Int? = null
)

/*
 * Describes a job request that Gson maps to JSON, taking each key from @SerializedName rather than
 * the property name. Nested classes become nested objects, so the hardware details sit at
 * device.device. @Keep stops code shrinking from renaming these classes, which reflection-based
 * mapping needs.
 */
package uz.myid.android.sdk.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so callers set only what they have; agreed_on_terms true,
 * threshold 0.5 and need_update true go out unless overridden.
 */
@Keep
internal data class JobRequest(
    @SerializedName("pinfl")
    val pinfl: String? = null,
    @SerializedName("pass_data")
    val passportData: String? = null,
    @SerializedName("birth_date")
    val birthDate: String? = null,
    @SerializedName("photo_from_camera")
    val photoFromCamera: PhotoFromCamera? = null,
    @SerializedName("agreed_on_terms")
    val agreedOnTerms: Boolean = true,
    @SerializedName("client_id")
    val clientId: String = "YOUR_CLIENT_ID",
    @SerializedName("device")
    val device: Device? = null,
    @SerializedName("sdk_hash")
    val sdkHash: String? = null,
    @SerializedName("threshold")
    val threshold: Double = 0.5,
    @SerializedName("need_update")
    val needUpdate: Boolean = true,
    @SerializedName("oauth2_id")
    val oauth2Id: String? = null,
    @SerializedName("external_id")
    val externalId: String? = null,
) {
    /**
     * Sent as {"front": ...} under the photo_from_camera key.
     */
    @Keep
    data class PhotoFromCamera(@SerializedName("front") val front: String? = null)

    /**
     * platform defaults to "Android" when not given.
     */
    @Keep
    data class Device(
        @SerializedName("uuid")
        val uuid: String? = null,
        @SerializedName("device")
        val device: DeviceInfo? = null,
        @SerializedName("platform")
        val platform: String = "Android",
    ) {
        /**
         * Keys here are camelCase, unlike the snake_case keys of the outer request.
         */
        @Keep
        data class DeviceInfo(
            @SerializedName("model")
            val model: String? = null,
            @SerializedName("isEmulator")
            val isEmulator: Boolean = false,
            @SerializedName("manufacturer")
            val manufacturer: String? = null,
            @SerializedName("sdkVersion")
            val sdkVersion: String? = null,
        ) {
            // Printed under the name "Device", like its JSON object
            override fun toString(): String =
                "Device(model=$model, isEmulator=$isEmulator, manufacturer=$manufacturer, sdkVersion=$sdkVersion)"
        }
    }
}

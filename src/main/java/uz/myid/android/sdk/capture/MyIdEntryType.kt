/*
 * ExampleHostActivity chooses one by its exact name, defaulting to AUTH.
 */
package uz.myid.android.sdk.capture

import androidx.annotation.Keep

/**
 * Where the capture flow starts: AUTH verifies the user's data with the service, FACE only captures
 * the face.
 */
@Keep
enum class MyIdEntryType {
    AUTH,
    FACE,
}

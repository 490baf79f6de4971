/*
 * Only two modes exist, so a branch on it covers both.
 */
package uz.myid.android.sdk.capture

import androidx.annotation.Keep

/**
 * Selects the service hosts: DEBUG uses the debug hosts, PRODUCTION the production ones.
 */
@Keep
enum class MyIdBuildMode {
    PRODUCTION,
    DEBUG,
}

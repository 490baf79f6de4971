package uz.myid.android.sdk.capture

import androidx.annotation.Keep

/**
 * UI language options for the MyID capture flow.
 *
 * Pass the desired locale to [MyIdConfig.Builder.withLocale].
 *
 * @see MyIdConfig.Builder.withLocale
 */
@Keep
enum class MyIdLocale {
    /** Uzbek language. */
    UZ,
    /** Russian language. */
    RU,
    /** English language. */
    EN,
}

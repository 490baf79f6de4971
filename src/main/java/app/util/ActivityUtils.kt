/*
 * Screen helpers for the capture screens: full brightness with the screen kept on. Sentry is
 * started from an activity with a fixed environment and release, then given an INFO breadcrumb in
 * the activity category.
 */
package app.util

import android.app.Activity
import android.view.WindowManager
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions

fun Activity.setMaxBrightness() {
    with(window) {
        // The attributes must be passed back through setAttributes; changing the returned object
        // alone does not apply. Brightness 1f overrides the system level for this window only.
        attributes.apply { screenBrightness = 1f }.run(window::setAttributes)
        addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun Activity.initSentry() {
    // Init runs first so the breadcrumb below goes to the configured client.
    SentryAndroid.init(this, ::configureSentry)
    val breadcrumb = Breadcrumb().apply {
        level = SentryLevel.INFO
        category = "activity"
    }
    Sentry.addBreadcrumb(breadcrumb)
}

private fun configureSentry(options: SentryAndroidOptions) {
    val bundleId = "sample_sdk"

    options.environment = bundleId
    // Sentry ends a session once the app stays in the background longer than this, here one
    // minute.
    options.sessionTrackingIntervalMillis = 60_000
    options.release = "2.0.7"
}

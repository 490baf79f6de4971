/*
 * Sends the place and the throwable text to Sentry, tries one more capture describing the Sentry
 * failure if that throws, and returns the original message with code 103.
 */
package app.core

import io.sentry.Sentry
import uz.myid.android.sdk.capture.MyIdException

/**
 * Reports a caught [Throwable] to Sentry under [where] and turns it into the 103 error the screen
 * returns.
 */
object ExceptionFactory {

    fun create(where: String, throwable: Throwable): MyIdException {
        try {
            Sentry.captureException(Throwable("$where: $throwable"))
        } catch (e: Throwable) {
            Sentry.captureException(Throwable("ErrorHandler.writeSentry: ${e.message}"))
        }
        return MyIdException(throwable.message, 103)
    }
}

package uz.myid.android.sdk.capture

import android.content.Intent
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import appconfig.AppConfig
import java.util.Locale
import localization.LocaleManager
import app.util.isAtLeastFourteenDaysOld
import app.util.isValidBirthDate
import app.util.isValidDocumentNumber
import uz.myid.android.sdk.presentation.MyIdAuth
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/**
 * Entry point for the MyID Android SDK.
 *
 * Use [createIntent] to create an [Intent] and launch it with the launcher
 * returned by [takeUserResult]. The outcome is delivered to the given
 * [MyIdResultListener].
 *
 * ```kotlin
 * val config = MyIdConfig.Builder("client-id")
 *     .withPassportData("AA1234567")
 *     .withBirthDate("01.01.2000")
 *     .build()
 *
 * val intent = myIdClient.createIntent(this, config)
 * launcher.launch(intent)
 * ```
 */
@Keep
open class MyIdClient {

    /**
     * Creates an [Intent] that starts the MyID capture flow.
     *
     * @param activity  Host activity used for context.
     * @param myIdConfig Configuration produced by [MyIdConfig.Builder.build].
     * @return Ready-to-launch [Intent].
     */
    fun createIntent(activity: FragmentActivity, myIdConfig: MyIdConfig): Intent {
        // Settings are written into the shared AppConfig object, not the Intent, so each call
        // replaces whatever an earlier call stored there.
        AppConfig.apply {
            clientId = myIdConfig.clientId
            externalId = myIdConfig.externalId
            withPhoto = myIdConfig.withPhoto
            buildMode = myIdConfig.buildMode
            // This when is exhaustive over MyIdLocale, so adding a locale constant will not
            // compile until a case is added here.
            locale = when (myIdConfig.locale) {
                MyIdLocale.UZ -> Locale("uz")
                MyIdLocale.RU -> Locale("ru")
                MyIdLocale.EN -> Locale("en")
            }
        }

        // An IllegalStateException from applying the locale is only printed, and the Intent is
        // still returned.
        try {
            LocaleManager.applyLocale(activity.application, AppConfig.locale)
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }

        return when (myIdConfig.entryType) {
            MyIdEntryType.AUTH -> {
                // Go straight to face detection only when the supplied user data is usable
                if (myIdConfig.dateOfBirth.isValidBirthDate() &&
                    myIdConfig.dateOfBirth.isAtLeastFourteenDaysOld() &&
                    myIdConfig.passportData.isValidDocumentNumber()
                ) {
                    // Passport number and birth date travel as extras only on this path, once all
                    // three checks pass.
                    Intent(activity, MyIdFaceDetection::class.java).apply {
                        putExtra("KEY_PASSPORT_DATA", myIdConfig.passportData)
                        putExtra("KEY_BIRTH_DATE", myIdConfig.dateOfBirth)
                        putExtra("KEY_ENTRY_TYPE", myIdConfig.entryType.name)
                    }
                } else {
                    // The supplied passport number and birth date are not forwarded to this
                    // screen, only the entry type.
                    Intent(activity, MyIdAuth::class.java).apply {
                        putExtra("KEY_ENTRY_TYPE", myIdConfig.entryType.name)
                    }
                }
            }

            MyIdEntryType.FACE -> {
                // FACE entry skips the validation above and sends no user data.
                Intent(activity, MyIdFaceDetection::class.java).apply {
                    putExtra("KEY_ENTRY_TYPE", myIdConfig.entryType.name)
                }
            }
        }
    }
}

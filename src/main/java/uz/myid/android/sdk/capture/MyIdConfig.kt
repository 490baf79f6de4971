package uz.myid.android.sdk.capture

import androidx.annotation.Keep

/**
 * Immutable configuration for a MyID capture session.
 *
 * Created via [MyIdConfig.Builder] and passed to [MyIdClient.createIntent]
 * to launch the flow.
 *
 * ```kotlin
 * val config = MyIdConfig.Builder("client-id")
 *     .withPassportData("AA1234567")
 *     .withBirthDate("01.01.2000")
 *     .withExternalId("user-1")
 *     .withEntryType(MyIdEntryType.AUTH)
 *     .withBuildMode(MyIdBuildMode.PRODUCTION)
 *     .withLocale(MyIdLocale.EN)
 *     .withPhoto(true)
 *     .build()
 * ```
 */
@Keep
open class MyIdConfig(
    /** Client identifier. */
    val clientId: String,
    /** Passport / document number of the user. */
    val passportData: String,
    /** Date of birth of the user. */
    val dateOfBirth: String,
    /** Your application's external user identifier. */
    val externalId: String,
    val entryType: MyIdEntryType,
    val buildMode: MyIdBuildMode,
    val locale: MyIdLocale,
    val withPhoto: Boolean,
) {
    /**
     * Only build() reaches this constructor. It copies the builder's current values, so later
     * builder calls leave an already built config unchanged.
     */
    private constructor(builder: Builder) : this(
        builder.clientId,
        builder.passportData,
        builder.dateOfBirth,
        builder.externalId,
        builder.entryType,
        builder.buildMode,
        builder.locale,
        builder.withPhoto,
    )

    /**
     * Builder for [MyIdConfig].
     *
     * @param clientId Client identifier.
     */
    @Keep
    open class Builder(val clientId: String) {
        // Passport number and birth date stay empty strings unless set. createIntent then checks
        // them with its validators for AUTH entry.
        var passportData: String = ""
        var dateOfBirth: String = ""
        var externalId: String = ""
        // Unless overridden, a config uses AUTH entry, PRODUCTION mode, Russian UI and no photo.
        var entryType: MyIdEntryType = MyIdEntryType.AUTH
        var buildMode: MyIdBuildMode = MyIdBuildMode.PRODUCTION
        var withPhoto: Boolean = false
        var locale: MyIdLocale = MyIdLocale.RU

        /**
         * Sets the user's passport / document number.
         * @param value Passport number, e.g. "AA1234567".
         */
        fun withPassportData(value: String): Builder = apply {
            // No format check happens here. Validation runs only in createIntent, and only for
            // AUTH entry.
            passportData = value
        }

        /**
         * Sets the user's date of birth.
         * @param value Date of birth, e.g. "01.01.2000".
         */
        fun withBirthDate(value: String): Builder = apply {
            // The value is stored as given. The example format "01.01.2000" is not enforced by the
            // builder.
            dateOfBirth = value
        }

        /**
         * Sets the external user identifier in your system.
         * @param value Arbitrary string that identifies the user in your app.
         */
        fun withExternalId(value: String): Builder = apply {
            externalId = value
        }

        /**
         * Sets the type of verification entry point.
         * @param value See [MyIdEntryType] for available options.
         */
        fun withEntryType(value: MyIdEntryType): Builder = apply {
            entryType = value
        }

        /**
         * Sets the build mode.
         * @param value See [MyIdBuildMode] for available options.
         */
        fun withBuildMode(value: MyIdBuildMode): Builder = apply {
            buildMode = value
        }

        /**
         * Sets the UI language of the verification flow.
         * @param value See [MyIdLocale] for available options.
         */
        fun withLocale(value: MyIdLocale): Builder = apply {
            locale = value
        }

        /**
         * Sets whether the photo is requested.
         * Defaults to `false`.
         * @param value `true` to request the photo, `false` otherwise.
         */
        fun withPhoto(value: Boolean): Builder = apply {
            withPhoto = value
        }

        /**
         * Constructs the [MyIdConfig].
         * @return A new [MyIdConfig] instance ready to be passed to [MyIdClient.createIntent].
         */
        fun build(): MyIdConfig = MyIdConfig(this)
    }

    /**
     * This gives the same result as calling the Builder constructor directly.
     */
    companion object {
        /**
         * Creates a new [Builder] for the given client identifier.
         * @param clientId Client identifier.
         * @return A new [Builder] instance.
         */
        @Keep
        fun builder(clientId: String): Builder = Builder(clientId)
    }
}

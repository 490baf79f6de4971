/*
 * Reuses the Lingver instance or creates and stores one, stops following the system locale, saves
 * the given locale, then applies it to the application.
 */
package localization

import android.app.Application
import java.util.Locale
import lingver.Lingver

/**
 * Sets up the locale holder that every screen's LocaleActivity reads, and applies [locale] to the
 * application's resources.
 */
object LocaleManager {

    fun applyLocale(application: Application, locale: Locale) {
        val holder = Lingver.instance ?: Lingver().also { Lingver.instance = it }
        holder.store.setFollowSystemLocale(false)
        holder.store.saveLocale(locale)
        holder.updater.applyLocale(application, locale)
    }
}

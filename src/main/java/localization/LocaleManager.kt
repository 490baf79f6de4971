package localization

import android.app.Application
import java.util.Locale
import n.b_2

/**
 * Sets up the locale holder that every screen's LocaleActivity reads, and applies [locale] to the
 * application's resources.
 */
object LocaleManager {

    fun applyLocale(application: Application, locale: Locale) {
        val holder = b_2.f ?: b_2().also { b_2.f = it }
        holder.a.a(false)
        holder.a.a(locale)
        holder.b.a(application, locale)
    }
}

/*
 * Stand-in for the shrunk copy of the Lingver locale library that LocaleActivity reads as `n.b_2`.
 * No registry serves that copy; this is a small replacement written from its callers: [f] is the
 * instance, [a] its store (follow-system flag, chosen locale) and [b] applies a locale to a
 * context's configuration.
 */
@file:Suppress("ClassName")

package n

import android.content.Context
import java.util.Locale

class b_2 {
    val a = Store()
    val b = Updater()

    class Store {
        var followSystemLocale = true
        var locale: Locale = Locale.getDefault()

        fun a(followSystem: Boolean) {
            followSystemLocale = followSystem
        }

        fun a(locale: Locale) {
            this.locale = locale
        }
    }

    class Updater {
        @Suppress("DEPRECATION")
        fun a(context: Context, locale: Locale) {
            Locale.setDefault(locale)
            val resources = context.resources
            val configuration = resources.configuration
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    companion object {
        @JvmStatic
        var f: b_2? = null
    }
}

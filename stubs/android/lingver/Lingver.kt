/*
 * Stand-in for the library's shrunk copy of the Lingver locale library, which LocaleActivity reads.
 * No registry serves that copy; this is a small replacement written from its callers: [instance] is
 * the holder, [store] keeps the follow-system flag and the chosen locale, and [updater] applies a
 * locale to a context's configuration.
 */
package lingver

import android.content.Context
import java.util.Locale

class Lingver {
    val store = Store()
    val updater = Updater()

    class Store {
        var isFollowingSystemLocale = true
            private set
        var locale: Locale = Locale.getDefault()
            private set

        fun setFollowSystemLocale(followSystem: Boolean) {
            isFollowingSystemLocale = followSystem
        }

        fun saveLocale(locale: Locale) {
            this.locale = locale
        }
    }

    class Updater {
        @Suppress("DEPRECATION")
        fun applyLocale(context: Context, locale: Locale) {
            Locale.setDefault(locale)
            val resources = context.resources
            val configuration = resources.configuration
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    companion object {
        /**
         * Stays null until a caller assigns it, whereas Lingver sets its instance in init and
         * throws from getInstance before that.
         */
        @JvmStatic
        var instance: Lingver? = null
    }
}

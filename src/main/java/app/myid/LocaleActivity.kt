package app.myid

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import appconfig.AppConfig
import lingver.Lingver

open class LocaleActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val lingver = Lingver.instance
        // Throws IllegalStateException when Lingver.instance is null.
        check(lingver != null) { "Lingver should be initialized first" }
        val locale = AppConfig.locale
        // Stop following the system locale, store the configured one and apply it to the context
        lingver.store.setFollowSystemLocale(false)
        lingver.store.saveLocale(locale)
        lingver.updater.applyLocale(newBase, locale)
        // The locale is set on newBase before super receives it.
        super.attachBaseContext(newBase)
    }
}

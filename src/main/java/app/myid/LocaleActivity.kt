package app.myid

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import appconfig.AppConfig
import n.b_2

open class LocaleActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val lingver = b_2.f
        // Throws IllegalStateException when b_2.f is null.
        check(lingver != null) { "Lingver should be initialized first" }
        val locale = AppConfig.locale
        // Stop following the system locale, store the configured one and apply it to the context
        lingver.a.a(false)
        lingver.a.a(locale)
        lingver.b.a(newBase, locale)
        // The locale is set on newBase before super receives it.
        super.attachBaseContext(newBase)
    }
}

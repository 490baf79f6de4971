/*
 * Keeps shared, mutable capture settings in one singleton object; each field keeps its default
 * until a caller assigns it.
 */
package appconfig

import java.util.Locale
import uz.myid.android.sdk.capture.MyIdBuildMode

object AppConfig {
    var clientId: String = ""
    var externalId: String = ""
    var withPhoto: Boolean = false

    var buildMode: MyIdBuildMode = MyIdBuildMode.PRODUCTION

    var locale: Locale = Locale("ru")

    var debugEnabled: Boolean = false

    var cachedBytes: ByteArray? = null
}

/*
 * Reads the launch inputs from intent extras, turns them into a MyIdConfig and starts the library
 * screen, all inside onCreate with the listener registered first. Every outcome is only printed to
 * standard output, where ExampleRun's printout ends.
 */
package uz.myid.android.sdk.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdLocale
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.MyIdResultListener
import uz.myid.android.sdk.capture.takeUserResult

/** A host app: registers for the result in onCreate, builds a config from its inputs and opens the library. */
class ExampleHostActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launcher = takeUserResult(object : MyIdResultListener {
            // The photo prints as width x height, e.g. 480x640, or as null when the result carries
            // no bitmap.
            override fun onSuccess(result: MyIdResult) =
                println("listener: onSuccess code=${result.code} photo=${result.bitmap?.let { "${it.width}x${it.height}" }}")

            override fun onError(exception: MyIdException) =
                println("listener: onError message=${exception.message} code=${exception.code}")

            override fun onUserExited() = println("listener: onUserExited")
        })

        // Missing text extras become empty strings; entryType and locale must be exact constant
        // names such as AUTH or RU, because valueOf throws IllegalArgumentException for a value
        // like "auth", while absent ones default to AUTH and RU.
        val config = MyIdConfig.Builder(intent.getStringExtra("clientId").orEmpty())
            .withPassportData(intent.getStringExtra("passportData").orEmpty())
            .withBirthDate(intent.getStringExtra("birthDate").orEmpty())
            .withEntryType(MyIdEntryType.valueOf(intent.getStringExtra("entryType") ?: "AUTH"))
            .withLocale(MyIdLocale.valueOf(intent.getStringExtra("locale") ?: "RU"))
            .withPhoto(intent.getBooleanExtra("withPhoto", false))
            .build()
        launcher.launch(MyIdClient().createIntent(this, config))
    }
}

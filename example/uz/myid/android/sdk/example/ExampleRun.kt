/*
 * Builds the host's launch intent from -D properties and brings the host up under Robolectric. It
 * then inspects and creates the screen the host started, finishes it and hands its result back to
 * the host, so the listener's line is printed last.
 */
package uz.myid.android.sdk.example

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.R

/**
 * Runs [ExampleHostActivity] under Robolectric with inputs from -D properties (see README, "Example")
 * and prints the library screen it opened, that screen's extras and title, then what the listener
 * gets when the user closes the screen. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val input = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
        for (name in listOf("clientId", "entryType", "passportData", "birthDate", "locale")) {
            // Only properties that are set become extras, so an absent one takes the host's
            // default.
            System.getProperty("example.$name")?.let { input.putExtra(name, it) }
        }
        // A missing example.withPhoto gives null, which toBoolean turns into false.
        input.putExtra("withPhoto", System.getProperty("example.withPhoto").toBoolean())
        println("inputs: " + input.extras!!.keySet().sorted().joinToString { "$it=${input.extras!!.get(it)}" })

        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, input).setup().get()
        // The host launches inside onCreate, so after setup the started intent is already recorded
        // on its shadow.
        val opened = shadowOf(host).nextStartedActivityForResult.intent
        println("opened: ${opened.component!!.className}")
        println("extras: " + opened.extras!!.keySet().sorted().joinToString { "$it=${opened.extras!!.get(it)}" })

        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(opened.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, opened).create().get()
        // Falls back to the face message view when the layout has no textTitle.
        val title = screen.findViewById<TextView>(R.id.textTitle) ?: screen.findViewById(R.id.textFaceIdMessage)
        println("title: ${title.text}")

        // the user closes the screen: its result goes back to the host's listener
        screen.finish()
        // receiveResult matches the request by the opened intent and passes on the code and data
        // the screen set before finishing.
        shadowOf(host).receiveResult(opened, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }
}

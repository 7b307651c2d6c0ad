/*
 * Runs one Robolectric test as a launcher for the app. It starts the backend replacement,
 * optionally logs in, builds an intent from system properties and attaches typed extras. It then
 * sets up the activity through its lifecycle, waits, and prints the screen's lines, the latest
 * toast and whether the activity is finishing.
 */
package co.valmera.app

import android.content.Intent
import co.valmera.app.data.UserPrefs
import co.valmera.app.testing.backend
import co.valmera.app.testing.logIn
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.settle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The app's start under Robolectric (the README's start command): with the backend replacement
 * running, opens the launcher activity, or -Dactivity=<class> with -Dextras="key=value;key:int=1;key:bool=true",
 * and prints what the screen shows. With -Dlogin=<number> it first logs that number in on the launcher's screen,
 * then opens -Dactivity or else the screen the login opened.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val backend = backend()
        val app = RuntimeEnvironment.getApplication()
        // A blank login property counts as absent. The toasts are reset after login so the later
        // print shows only a toast from the opened screen.
        val login = System.getProperty("login")?.takeIf { it.isNotBlank() }?.let {
            logIn(backend, it).also {
                val prefs = UserPrefs(app)
                println("== logged in as ${prefs.userName} (user ${prefs.userId}, type ${prefs.userType}, permissions ${prefs.userPermissions})")
                ShadowToast.reset()
            }
        }
        val intent = System.getProperty("activity")?.takeIf { it.isNotBlank() }?.let {
            // A leading dot marks a short name under co.valmera.app, so .ui.Home becomes
            // co.valmera.app.ui.Home.
            Intent().setClassName(app, if (it.startsWith(".")) "co.valmera.app$it" else it)
        } ?: login ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Reached only when there is no -Dactivity, no intent from login and no launcher entry.
        if (intent == null) {
            println("== no launcher activity is registered in the manifest")
            return
        }
        // Parts without an equals sign are skipped. Splitting with limit 2 keeps later equals
        // signs in the value, so "url=a=b" gives key url and value a=b.
        System.getProperty("extras")?.split(";")?.filter { it.contains("=") }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            // The type follows a colon in the key, so "n:int=5" puts Int 5 under n. A key with no
            // colon, or with any other suffix, goes in whole as a String extra. A bad number
            // throws.
            when (key.substringAfter(":", "")) {
                "int" -> intent.putExtra(key.substringBefore(":"), value.toInt())
                "long" -> intent.putExtra(key.substringBefore(":"), value.toLong())
                "bool" -> intent.putExtra(key.substringBefore(":"), value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        // setup() drives the activity through create, start, post-create, resume and visible
        // before it is read.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle(1500)
        println("== ${type.simpleName}")
        screenLines(activity).forEach { println(it) }
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
        // Checked last, so an activity that closed itself during startup is reported.
        if (activity.isFinishing) println("== ${type.simpleName} closed")
    }
}

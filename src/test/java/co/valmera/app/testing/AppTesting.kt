package co.valmera.app.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import backend.Backend
import co.valmera.app.R
import co.valmera.app.data.UserPrefs
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.OtpFragment
import core.app.main.ui.common.login.OtpViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/** The backend replacement, started once at the port of the app's backend_base_url setting and emptied for each test. */
fun backend(): Backend {
    val url = RuntimeEnvironment.getApplication().getString(R.string.backend_base_url)
    return Backend.start(URI(url).port).also { it.reset() }
}

/**
 * Logs [contact] in as a user does on the launcher's landing screen: types it, continues, types the code that
 * [backend] sent to its outbox and taps Verify. Closes the landing and answers the screen that the login opened.
 */
fun logIn(backend: Backend, contact: String): Intent {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(LoginLandingActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    val landing = controller.get()
    waitUntil(15000) { UserPrefs(app).orgSettings != null }
    landing.findViewById<EditText>(R.id.etLoginContact).setText(contact)
    landing.findViewById<View>(R.id.btnLoginContinue).performClick()
    val fragment = landing.supportFragmentManager.fragments.filterIsInstance<OtpFragment>().single()
    val answer = ViewModelProvider(fragment).get(OtpViewModel::class.java).getGenerateOtpLiveData()
    waitUntil(15000) { answer.value.let { it != null && it.status != ResourceStatus.LOADING } }
    val code = Regex("(\\d{4}) is your").find(backend.outbox.last { contact in it })!!.groupValues[1]
    landing.findViewById<EditText>(R.id.etOtp).setText(code)
    landing.findViewById<View>(R.id.llVerifyOtp).performClick()
    waitUntil(15000) { shadowOf(landing).peekNextStartedActivity() != null }
    controller.pause().stop().destroy()
    return shadowOf(landing).nextStartedActivity
}

/** Lets the main thread run (answers from the backend arrive there) until [done] holds, for at most [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Lets the main thread run for [ms] of real time, for answers that change nothing that can be waited on. */
fun settle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** What the screen shows: the visible texts and controls, one a line. */
fun screenLines(activity: Activity): List<String> {
    val lines = mutableListOf<String>()
    activity.title?.takeIf { it.isNotBlank() }?.let { lines += "[title] $it" }
    fun walk(view: View) {
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) runCatching { activity.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val name = view.javaClass.simpleName + (id?.let { "#$it" } ?: "")
        when (view) {
            is CompoundButton -> lines += "[$name ${if (view.isChecked) "on" else "off"}] ${view.text}"
            is EditText -> lines += "[$name] ${view.text}" + (view.hint?.let { " (hint: $it)" } ?: "")
            is TextView -> if (view.text.isNotBlank()) lines += (if (view.isClickable) "[$name] " else "") + view.text
            is ImageView -> if (view.isClickable || view.contentDescription != null) lines += "[$name] ${view.contentDescription ?: ""}".trimEnd()
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return lines
}

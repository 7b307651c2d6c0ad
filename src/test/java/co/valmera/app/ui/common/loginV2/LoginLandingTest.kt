/*
 * Robolectric tests cover login. A phone number or e-mail entered on the landing screen requests a
 * code from the test backend, an OTP fragment takes the code, and a correct code logs in and opens
 * the student home. Each test builds the landing through open(), which records the controller for
 * tearDown and waits until organisation settings are stored before anything is typed. The helpers
 * are used in order: requestCode, then awaitAnswer inside it, then sentCode, then verify. The code
 * is read back out of the last message the backend put in its outbox. Further tests cover the
 * resend countdown, codes arriving as SMS Retriever broadcasts, an undeliverable number, and the
 * bottom sheet that returns the typed code.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import co.valmera.app.R
import co.valmera.app.data.UserPrefs
import co.valmera.app.testing.backend
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.student.home.StudentHomeActivity
import core.app.main.ui.common.login.OtpViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.waitUntil
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginLandingTest {
    /**
     * A fresh backend is set in setUp for each test. Its outbox holds every SMS or mail sent, and
     * the last entry carries the latest code.
     */
    private lateinit var backend: Backend
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * This collects every controller a test builds, so tearDown can destroy each one.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        backend = backend()
    }

    /** Closes the screens, so that no receiver of this test hears the next test's broadcasts. */
    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
    }

    private fun open(): ActivityController<LoginLandingActivity> {
        // The app's launch intent is used, so the landing starts as it would from the launcher.
        val controller = Robolectric.buildActivity(LoginLandingActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        controllers += controller
        // Organisation settings reach UserPrefs only after setup, so the helper waits up to 15
        // seconds before returning the screen.
        waitUntil(15000) { UserPrefs(app).orgSettings != null }
        return controller
    }

    /** Types [contact] on the landing, continues, and waits for the backend's answer to the code request. */
    private fun requestCode(activity: LoginLandingActivity, contact: String): OtpFragment {
        activity.findViewById<EditText>(R.id.etLoginContact).setText(contact)
        activity.findViewById<View>(R.id.btnLoginContinue).performClick()
        // Exactly one OtpFragment must be attached after Continue; single() fails the test
        // otherwise.
        return activity.supportFragmentManager.fragments.filterIsInstance<OtpFragment>().single().also { awaitAnswer(it) }
    }

    private fun awaitAnswer(fragment: OtpFragment) {
        // A provider keyed on the fragment returns the same OtpViewModel the fragment uses, so
        // this observes the fragment's own code-request result.
        val answer = ViewModelProvider(fragment).get(OtpViewModel::class.java).getGenerateOtpLiveData()
        // The wait ends on any result that is not LOADING, so both a sent code and a failed
        // request end it.
        waitUntil(15000) { answer.value.let { it != null && it.status != ResourceStatus.LOADING } }
    }

    /**
     * This takes the four digits before " is your" in the latest message. The !! fails the test if
     * no message matches.
     */
    private fun sentCode() = Regex("(\\d{4}) is your").find(backend.outbox.last())!!.groupValues[1]

    private fun verify(fragment: OtpFragment, code: String) {
        // Clicking the verify layout submits whatever the field holds. It does not wait for the
        // answer, so callers wait on the toast or the logged-in text.
        fragment.otpBinding.etOtp.setText(code)
        fragment.otpBinding.llVerifyOtp.performClick()
    }

    /**
     * The result is null while the logged-in text is hidden, so tests wait for it to become
     * non-null.
     */
    private fun loggedIn(activity: LoginLandingActivity) = activity.findViewById<TextView>(R.id.tvLoggedIn).let { if (it.isShown) it.text.toString() else null }

    @Test
    fun mobileNumberThenSentCodeLogsIn() {
        val activity = open().get()
        val fragment = requestCode(activity, "9000000001")
        // The outgoing SMS shows the number with a country prefix added.
        assertTrue(backend.outbox.last().startsWith("SMS to +91-9000000001: <#> "))
        val screen = screenLines(activity)
        assertTrue(screen.contains("Verify your mobile number"))
        assertTrue(screen.contains("Please enter the 4 digit verification code sent to you at +91-9000000001"))

        verify(fragment, sentCode())
        waitUntil(15000) { loggedIn(activity) != null }
        assertEquals("Logged in as Asha Rao (user 1, type 1)", loggedIn(activity))
        assertEquals(StudentHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val prefs = UserPrefs(app)
        assertEquals(1, prefs.userId)
        assertTrue(prefs.accessToken!!.isNotEmpty())
    }

    @Test
    fun codeEntryRules() {
        val activity = open().get()
        val fragment = requestCode(activity, "new.student@example.com")
        assertTrue(backend.outbox.last().startsWith("Mail to new.student@example.com: "))
        assertTrue(screenLines(activity).contains("Verify your e-mail address"))
        val error = fragment.otpBinding.tvErrorInfo

        // The empty and two-digit codes are refused on the screen itself, each with its own
        // message, before any request is made.
        verify(fragment, "")
        assertEquals("Please enter a valid code", error.text.toString())
        verify(fragment, "12")
        assertEquals("Wrong code", error.text.toString())
        // a code of four digits other than the one sent: the backend refuses it
        val code = sentCode()
        // This picks four digits sure to differ from the sent code: "0000", or "1111" when the
        // sent code is "0000".
        verify(fragment, if (code == "0000") "1111" else "0000")
        waitUntil(15000) { ShadowToast.getTextOfLatestToast() == "wrong code" }
        assertNull(loggedIn(activity))

        verify(fragment, code)
        waitUntil(15000) { loggedIn(activity) != null }
        assertEquals("Logged in as new.student@example.com (user 100, type 1)", loggedIn(activity))
    }

    @Test
    fun resendAppearsWhenCountdownEndsAndSendsNewCode() {
        val controller = open()
        val fragment = requestCode(controller.get(), "9000000001")
        val timer = fragment.otpBinding.tvResendTimer
        val resend = fragment.otpBinding.tvResendOtp
        // After 5.5 seconds the timer reads 41 s, and 2.5 seconds later 38 s. So the pause and
        // resume in between neither restart nor freeze the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertEquals("Resend code in 41 s", timer.text.toString())
        assertEquals(View.GONE, resend.visibility)

        // leaving the screen and coming back continues the one countdown
        controller.pause().stop()
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("Resend code in 38 s", timer.text.toString())

        // Forty more seconds runs the count out, which hides the timer and shows the resend link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertEquals(View.VISIBLE, resend.visibility)
        assertEquals(View.GONE, timer.visibility)
        resend.performClick()
        awaitAnswer(fragment)
        // The resend produced a second message, so sentCode() now reads the new code.
        assertEquals(2, backend.outbox.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // The countdown starts over after a resend, reading 45 s after 1.5 seconds.
        assertEquals("Resend code in 45 s", timer.text.toString())
        assertEquals(View.GONE, resend.visibility)
        // the new code logs in
        verify(fragment, sentCode())
        waitUntil(15000) { loggedIn(controller.get()) != null }
    }

    @Test
    fun smsRetrieverMessageFillsCodeAndSubmits() {
        val activity = open().get()
        val fragment = requestCode(activity, "9000000001")
        // This sends the broadcast SMS Retriever would send. Only the fragment still registered
        // hears it, which is why tearDown destroys earlier tests' screens.
        fun retrieved(status: Int, message: String?) = app.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
        )
        // A timeout status with no message only prompts the user to type the code.
        retrieved(CommonStatusCodes.TIMEOUT, null)
        waitUntil(15000) { ShadowToast.getTextOfLatestToast() == "Please enter the code" }

        // The message body after the outbox prefix is delivered as the retrieved SMS. The fragment
        // takes the code from it, fills the field and submits without a click.
        val sms = backend.outbox.last().substringAfter(": ")
        retrieved(CommonStatusCodes.SUCCESS, sms)
        waitUntil(15000) { loggedIn(activity) != null }
        assertEquals(sentCode(), fragment.otpBinding.etOtp.text.toString())
    }

    @Test
    fun undeliverableNumberOffersTruecallerOnce() {
        val activity = open().get()
        // The backend cannot deliver to this number, and the first failure shows a dialog.
        requestCode(activity, "5550000000")
        waitUntil(15000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Continue: back to the entry, with the number kept
        assertTrue(activity.findViewById<View>(R.id.llLoginForm).isShown)
        assertEquals("5550000000", activity.findViewById<EditText>(R.id.etLoginContact).text.toString())

        // The recorded dialog is cleared so that the null check below sees only dialogs shown
        // after this point.
        ShadowDialog.reset()
        val fragment = requestCode(activity, "5550000000")
        waitUntil(15000) { ShadowToast.getTextOfLatestToast() == "The code could not be sent" }
        // A second failure gives only a toast, so the dialog is offered once.
        assertNull(ShadowDialog.getLatestDialog())
        // the failed request gives the resend option back
        assertEquals(View.VISIBLE, fragment.otpBinding.tvResendOtp.visibility)
    }

    @Test
    fun bottomSheetReturnsTypedCode() {
        // The sheet receives a login id and a contact as extras instead of taking them from the
        // landing form.
        val intent = Intent(app, LoginBottomSheetActivity::class.java)
            .putExtra("param_login_id", "login-7").putExtra("param_contact", "9000000001")
        val activity = Robolectric.buildActivity(LoginBottomSheetActivity::class.java, intent).setup().also { controllers += it }.get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<OtpFragment>().single()
        // The fragment requests a code as soon as it starts, so that answer is awaited before
        // typing.
        awaitAnswer(fragment)
        verify(fragment, "4321")
        // Here the typed code is returned as the activity result without being checked, so any
        // four digits finish the sheet.
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals("4321", result.getStringExtra("param_otp_token"))
        assertEquals(1, result.getIntExtra("param_via_sms", 0))
    }
}

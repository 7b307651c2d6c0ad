/*
 * Robolectric tests of the SMS and live-hours recharge screen, run against the local backend stub.
 * Each test opens the activity, waits for the balance it loads from the backend, taps the pack
 * chips and the pay button, and then checks the totals shown and the payment intent's
 * PARAM_AMOUNT, which is counted in hundredths of a rupee. Payment results are handed back through
 * pay() or receiveResult. PaymentGateway.paid decides whether a payment goes through, and the
 * RechargeApi fields are set before open() and read after payment to check what was credited.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.Backend
import backend.RechargeApi
import billing.PaymentGateway
import co.valmera.app.R
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.testing.backend
import co.valmera.app.testing.logIn
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.settle
import co.valmera.app.testing.waitUntil
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SmsRechargeActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This UserPrefs wraps the same application as the screen, so
     * helpAndSupportRedirectOpensItsDeeplinkAndCloses can seed organization details here before
     * open().
     */
    private val prefs = UserPrefs(app)

    /**
     * Set fresh in setUp for each test; withoutPermissionClosesWithNoPermission uses it to log in
     * a second user.
     */
    private lateinit var backend: Backend

    /** The seeded tutor, who may recharge, logs in on the landing screen. */
    @Before
    fun setUp() {
        backend = backend()
        logIn(backend, "9000000009")
    }

    @After
    fun tearDown() {
        // paid is global state, so a test that sets it true would otherwise let payments in later
        // tests go through.
        PaymentGateway.paid = false
    }

    private fun open(live: Boolean = false): SmsRechargeActivity {
        val intent = Intent(app, SmsRechargeActivity::class.java)
        // With this extra the screen works in live hours rather than SMS, as the live tests'
        // labels show.
        if (live) intent.putExtra("live", true)
        // setup() runs create, start and resume. Data from the backend can arrive after this
        // returns, which is why the tests wait before tapping.
        return Robolectric.buildActivity(SmsRechargeActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Pays on the payment screen that [screen] opened with [request] and hands its result back. */
    private fun pay(screen: Activity, request: Intent) {
        // The pay screen receives the very intent the recharge screen started, so it sees the same
        // PARAM_AMOUNT and PARAM_ID.
        val payScreen = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request).setup().get()
        payScreen.click(R.id.btn_pay_now)
        assertTrue(payScreen.isFinishing)
        // This delivers the pay screen's result code and intent to the recharge screen's
        // onActivityResult. Whether that result counts as paid follows PaymentGateway.paid.
        shadowOf(screen).receiveResult(request, shadowOf(payScreen).resultCode, shadowOf(payScreen).resultIntent)
    }

    @Test
    fun smsDetailsChipsAndTotals() {
        val screen = open()
        waitUntil { screen.text(R.id.tv_sms_left) == "500" }
        // Everything up to the first "] " is dropped, so only each line's visible text is
        // compared.
        val lines = screenLines(screen).map { it.substringAfter("] ") }
        listOf("SMS Recharge", "SMS left", "+ 100", "+ 200", "+ 500", "GST (18.0%)", "Recharge for \u20B90.00").forEach {
            assertTrue("$it in $lines", it in lines)
        }
        assertTrue(screen.text(R.id.tv_note).startsWith("Each SMS costs 0.2"))

        // Chip taps add up: +100 then +500 gives 600.
        screen.click(R.id.tv_min_sms)
        screen.click(R.id.tv_min_sms_5x)
        assertEquals("600", screen.text(R.id.tv_total_sms))
        // At 0.2 per SMS, 600 SMS make a 120.00 subtotal; 18% of that is 21.60, for 141.60 in all.
        assertEquals("\u20B921.60", screen.text(R.id.tv_gst_sms))
        assertEquals("Recharge for \u20B9141.60", screen.text(R.id.btn_pay))

        screen.click(R.id.tv_clear)
        assertEquals("0", screen.text(R.id.tv_total_sms))
        assertEquals("Recharge for \u20B90.00", screen.text(R.id.btn_pay))
        screen.click(R.id.btn_pay)
        // A zero total is refused with a toast and no payment screen is started.
        assertEquals(app.getString(R.string.select_non_zero_value), toast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aPackPriceWithAFractionShowsWhatIsCharged() {
        RechargeApi.minimumSms = 150
        // The cost is in hundredths, so 15 means 0.15 and 150 SMS come to 22.50.
        RechargeApi.perSmsCost = 15
        val screen = open()
        waitUntil { screen.text(R.id.tv_min_sms) == "+ 150" }
        screen.click(R.id.tv_min_sms)
        assertEquals("22.50", screen.text(R.id.tv_subtotal_sms))
        // 18% of 22.50 is 4.05, giving 26.55, and the charge below is exactly 2655 hundredths.
        assertEquals("Recharge for \u20B926.55", screen.text(R.id.btn_pay))
        screen.click(R.id.btn_pay)
        assertEquals(2655L, shadowOf(screen).nextStartedActivity.getLongExtra("PARAM_AMOUNT", 0))
    }

    @Test
    fun totalsUnderALocaleWithOtherDigits() {
        val locale = Locale.getDefault()
        // Under ar-EG, Java number formatting can produce digits other than 0-9, yet the amount
        // sent must still be 2360.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val screen = open()
            waitUntil { screen.text(R.id.tv_sms_left) == "500" }
            screen.click(R.id.tv_min_sms)
            screen.click(R.id.btn_pay)
            // 100 SMS at 20 hundredths is 2000, and 18% GST on that adds 360.
            assertEquals(100 * 20 + 360L, shadowOf(screen).nextStartedActivity.getLongExtra("PARAM_AMOUNT", 0))
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun liveHoursWithoutTaxChargeNoTax() {
        RechargeApi.liveTax = null
        val screen = open(live = true)
        waitUntil { screen.text(R.id.tv_sms_left) == "0 hrs" }
        screen.click(R.id.tv_min_sms_2x)
        // The 2x chip is ten hours: 500.00 here, with no tax added.
        assertEquals("Recharge for \u20B9500.00", screen.text(R.id.btn_pay))
        screen.click(R.id.btn_pay)
        assertEquals(50000L, shadowOf(screen).nextStartedActivity.getLongExtra("PARAM_AMOUNT", 0))
    }

    @Test
    fun smsPaymentUnpaidRechargesNothingAndPaidRecharges() {
        val screen = open()
        waitUntil { screen.text(R.id.tv_sms_left) == "500" }
        screen.click(R.id.tv_min_sms)
        screen.click(R.id.tv_min_sms)
        screen.click(R.id.btn_pay)
        val request = shadowOf(screen).nextStartedActivity
        assertEquals(CommonOnlinePayActivity::class.java.name, request.component?.className)
        // 200 SMS at 20 hundredths is 4000, plus 720 GST. PARAM_ID carries the SMS count.
        assertEquals(200 * 20 + 720L, request.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals("200", request.getStringExtra("PARAM_ID"))

        pay(screen, request)
        // settle() is used because there is no change to wait for when checking that nothing was
        // credited.
        settle()
        assertEquals(500L, RechargeApi.smsLeft)
        assertFalse(screen.isFinishing)

        PaymentGateway.paid = true
        // The selection of 200 is still in place, so this pays the same amount again.
        screen.click(R.id.btn_pay)
        pay(screen, shadowOf(screen).nextStartedActivity)
        waitUntil { screen.isFinishing }
        assertEquals(700L, RechargeApi.smsLeft)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(app.getString(R.string.sms_recharge_success), toast())
    }

    @Test
    fun liveHoursRefuseTooSmallRechargeAndRechargeTheRest() {
        val screen = open(live = true)
        waitUntil { screen.text(R.id.tv_sms_left) == "0 hrs" }
        val lines = screenLines(screen).map { it.substringAfter("] ") }
        listOf("Live Hours Recharge", "Duration left", "+ 5", "+ 10", "+ 20", "Total duration (in hrs)").forEach { assertTrue("$it in $lines", it in lines) }

        // 3 hours owed plus the minimum of 5: 5 is too few.
        screen.click(R.id.tv_min_sms)
        screen.click(R.id.btn_pay)
        assertEquals("Minimum recharge should be of 8 hrs", toast())
        assertNull(shadowOf(screen).nextStartedActivity)

        // Taps add up: 5 + 10 = 15 hours. At the 50 per hour seen without tax, that is 750, and
        // 18% of it is 135, for 885.
        screen.click(R.id.tv_min_sms_2x)
        assertEquals("Recharge for \u20B9885.00", screen.text(R.id.btn_pay))
        PaymentGateway.paid = true
        screen.click(R.id.btn_pay)
        val request = shadowOf(screen).nextStartedActivity
        assertEquals(88500L, request.getLongExtra("PARAM_AMOUNT", 0))
        pay(screen, request)
        waitUntil { screen.isFinishing }
        // 15 hours bought, less the 3 owed, leaves 12, and the debt is cleared.
        assertEquals(12L, RechargeApi.hoursLeft)
        assertEquals(0L, RechargeApi.negativeCredits)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(app.getString(R.string.live_stream_recharge_success), toast())
    }

    @Test
    fun withoutPermissionClosesWithNoPermission() {
        // This login replaces setUp's tutor, so the screen opens for a user who may not recharge.
        logIn(backend, "9000000001")
        val screen = open()
        // No wait is needed, because the screen finishes during setup().
        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.no_permission), toast())
    }

    @Test
    fun helpAndSupportRedirectOpensItsDeeplinkAndCloses() {
        val deeplink = DeeplinkModel().apply { paramOne = "https://help.example.com/recharge" }
        // With this help-and-support redirect set, the screen opens the deeplink's paramOne as an
        // ACTION_VIEW intent and closes instead of showing the recharge form.
        prefs.organizationDetails = OrganizationDetails(OrganizationDetails.HelpAndSupport(deeplink, true))
        val screen = open()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://help.example.com/recharge", started.dataString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun paymentWithoutIdOrReusedIdRechargesNothing() {
        PaymentGateway.paid = true
        val first = open()
        waitUntil { first.text(R.id.tv_sms_left) == "500" }
        first.click(R.id.tv_min_sms)
        first.click(R.id.btn_pay)
        val request = shadowOf(first).nextStartedActivity

        // An OK result whose intent carries no payment data is rejected with an error and credits
        // nothing. Later, 600 is 500 plus only one 100 pack.
        shadowOf(first).receiveResult(request, Activity.RESULT_OK, Intent())
        assertEquals(app.getString(R.string.error_occured), toast())

        val payScreen = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request).setup().get()
        payScreen.click(R.id.btn_pay_now)
        // This paid result is kept so the same payment can be replayed on the second screen.
        val paid = shadowOf(payScreen).resultIntent
        shadowOf(first).receiveResult(request, Activity.RESULT_OK, paid)
        waitUntil { first.isFinishing }
        assertEquals(600L, RechargeApi.smsLeft)

        // The same payment sent again from another screen is refused and shown.
        val second = open()
        // The second screen reloads the balance and already sees the 600 credited by the first
        // payment.
        waitUntil { second.text(R.id.tv_sms_left) == "600" }
        second.click(R.id.tv_min_sms)
        second.click(R.id.btn_pay)
        shadowOf(second).receiveResult(shadowOf(second).nextStartedActivity, Activity.RESULT_OK, paid)
        // This refusal text comes from the backend and is shown as a toast; the balance is
        // unchanged and the screen stays open.
        waitUntil { toast() == "this payment was already used" }
        assertEquals(600L, RechargeApi.smsLeft)
        assertFalse(second.isFinishing)
    }
}

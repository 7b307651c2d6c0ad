/*
 * Lets the user build up a recharge quantity of SMS credits or live-stream time, shows the running
 * subtotal, tax and total, and sends the charge to a payment screen. onCreate picks the mode from
 * the "live" extra and asks the presenter for matching details. The presenter answers through
 * showSmsDetails or showLiveStreamData, which store the model and reset the display. The chosen
 * quantity exists only as the text of tv_sms_units, which the add and clear handlers rewrite
 * before recomputing totals. Pay starts CommonOnlinePayActivity, and an OK result is passed to the
 * presenter, whose success callback closes the screen with RESULT_OK.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.recharge.RechargePresenter
import co.valmera.app.ui.tutor.recharge.RechargeView
import co.valmera.app.utils.DeeplinkHandler
import co.valmera.app.utils.NumberFormatter
import java.util.Locale
import javax.inject.Inject

class SmsRechargeActivity : BaseActivity(), RechargeView {

    /**
     * Filled by injectDependencies, which must run before any presenter call in onCreate. It is
     * detached again in onDestroy.
     */
    @Inject
    lateinit var presenter: RechargePresenter<RechargeView>

    /**
     * Set only by showSmsDetails. The SMS branches of the handlers and updateSmsTotals dereference
     * it with !!, so they need the details to have arrived before any tap.
     */
    private var smsDetails: SmsDetailsModel.SmsDetailsData? = null
    /**
     * Set only by showLiveStreamData. The live branches dereference it and its minimumLive and
     * perLiveCost with !!, so those values must be present before any tap.
     */
    private var liveStreamData: LiveStreamResponseModel? = null
    /**
     * Read once from the intent in onCreate, and every handler branches on it to choose the model
     * and the totals routine. A missing extra defaults to false, which selects SMS mode.
     */
    private var isLiveRecharge: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_recharge)

        injectDependencies()

        // In redirect mode the screen opens the help-and-support deeplink when the organization
        // provides one, then closes without wiring buttons or fetching details.
        if (presenter.shouldRedirectToHelpAndSupport()) {
            val path = presenter.getOrganizationDetails()?.helpAndSupport?.deeplink

            if (path != null)
                DeeplinkHandler.openDeeplink(this, path, presenter.getCurrentUser().type)

            finish()
        }
        else {

            isLiveRecharge = intent.getBooleanExtra("live", false)

            // This must follow reading the extra, because the toolbar title it sets depends on
            // isLiveRecharge.
            setupClickListeners()

            // Without permission the user gets a toast and the activity finishes, and no fetch is
            // made.
            if (presenter.hasRechargePermission()) {
                if (isLiveRecharge)
                    presenter.fetchLiveStreamDetails()
                else
                    presenter.fetchSmsDetails()
            } else {
                showToast(getString(R.string.no_permission))
                finish()
            }
        }
    }

    /**
     * Pairs with onAttach in injectDependencies.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The toolbar's up arrow arrives as android.R.id.home and is handled as a back press.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Injection has to come before onAttach, because reading the lateinit presenter earlier throws
     * UninitializedPropertyAccessException.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar(isLive: Boolean) {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (isLive)
            supportActionBar!!.setTitle(getString(R.string.recharge_live))
        else
            supportActionBar!!.setTitle(getString(R.string.sms_recharge_header))
    }

    /**
     * The three quick-add labels and the clear label all lead to handlers that edit tv_sms_units
     * and then refresh the totals.
     */
    private fun setupClickListeners() {
        setupToolbar(isLiveRecharge)

        findViewById<TextView>(R.id.tv_min_sms).setOnClickListener { onMinSmsClick(it) }
        findViewById<TextView>(R.id.tv_min_sms_2x).setOnClickListener { onMinSms2xClick(it) }
        findViewById<TextView>(R.id.tv_min_sms_5x).setOnClickListener { onMinSms5xClick(it) }
        findViewById<TextView>(R.id.tv_clear).setOnClickListener { onClearClick(it) }
        findViewById<Button>(R.id.btn_pay).setOnClickListener { onPayClick(it) }
    }

    /**
     * Every total is reset to "0" and the units field is emptied, so a fresh load starts from
     * zero. For example, minimumSMS 100 gives the labels "+ 100", "+ 200" and "+ 500".
     */
    override fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?) {

        this.smsDetails = smsDetails

        findViewById<TextView>(R.id.tv_sms_left_text).text = getString(R.string.sms_left)
        findViewById<TextView>(R.id.tv_sms_left).text = smsDetails!!.smsLeft.toString()
        findViewById<TextView>(R.id.tv_min_sms).text = String.format("+ %d", smsDetails.minimumSMS)
        findViewById<TextView>(R.id.tv_min_sms_2x).text = String.format("+ %d", smsDetails.minimumSMS * 2)
        findViewById<TextView>(R.id.tv_min_sms_5x).text = String.format("+ %d", smsDetails.minimumSMS * 5)
        findViewById<TextView>(R.id.tv_note).text = smsDetails.text
        findViewById<TextView>(R.id.tv_total_sms).text = "0"
        findViewById<TextView>(R.id.tv_price).text = "0"
        findViewById<TextView>(R.id.tv_subtotal_sms).text = "0"
        findViewById<TextView>(R.id.tv_gst_sms).text = "0"
        findViewById<TextView>(R.id.tv_sms_units).text = null

        findViewById<Button>(R.id.btn_pay).text = getString(R.string.recharge)

        findViewById<TextView>(R.id.totalText).text = getString(R.string.total_sms)

        // The !! means tax must be non-null here. The GST row is shown only when the tax is
        // positive.
        val gst: Float = smsDetails.tax!!

        if (gst > 0) {
            findViewById<LinearLayout>(R.id.llGst).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gstText).text = getString(R.string.gst_percent, smsDetails.tax)
        } else {
            //Hide GST row
            findViewById<LinearLayout>(R.id.llGst).visibility = View.GONE
        }
        // With the units field emptied, this shows zero totals and greys the clear label.
        updateSmsTotals()
    }

    /**
     * This is the live-mode counterpart. The first label shows the duration left, the quick-add
     * labels show multiples of minimumLive, and the totals are reset to zero.
     */
    override fun showLiveStreamData(liveStreamData: LiveStreamResponseModel) {
        this.liveStreamData = liveStreamData

        findViewById<TextView>(R.id.tv_sms_left_text).text = getString(R.string.duration_left)
        findViewById<TextView>(R.id.tv_sms_left).text = liveStreamData.data?.durationLeft
        findViewById<TextView>(R.id.tv_min_sms).text = String.format("+ %d", liveStreamData.data?.minimumLive)
        findViewById<TextView>(R.id.tv_min_sms_2x).text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 2)
        findViewById<TextView>(R.id.tv_min_sms_5x).text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 4)
        findViewById<TextView>(R.id.tv_note).text = liveStreamData.data?.text
        findViewById<TextView>(R.id.tv_total_sms).text = "0"
        findViewById<TextView>(R.id.tv_price).text = "0"
        findViewById<TextView>(R.id.tv_subtotal_sms).text = "0"
        findViewById<TextView>(R.id.tv_gst_sms).text = "0"
        findViewById<TextView>(R.id.tv_sms_units).text = null

        findViewById<Button>(R.id.btn_pay).text = getString(R.string.recharge)

        findViewById<TextView>(R.id.totalText).text = getString(R.string.total_duration_in_hrs)

        // When tax is null the GST row keeps whatever visibility the layout gave it. Otherwise the
        // row is shown only for a positive tax.
        liveStreamData.data?.tax?.let {
            findViewById<LinearLayout>(R.id.llGst).visibility = ViewUtils.toVisibility(it > 0f)
            if (it > 0) {
                findViewById<TextView>(R.id.gstText).text = getString(R.string.gst_percent, it)
            }
        }
        updateLiveTotals()

    }

    /**
     * Each tap adds one minimum to the current count, so taps accumulate. For example, 100 units
     * with minimumSMS 100 becomes 200.
     */
    private fun onMinSmsClick(view: View) {
        if (isLiveRecharge) {
            findViewById<TextView>(R.id.tv_sms_units).text = (getSmsUnits() + liveStreamData?.data?.minimumLive!!).toString()
            updateLiveTotals()
        } else {
            findViewById<TextView>(R.id.tv_sms_units).text = (getSmsUnits() + smsDetails!!.minimumSMS).toString()
            updateSmsTotals()
        }
    }

    /**
     * This adds twice the minimum to the current count, the same multiple printed on this label.
     */
    private fun onMinSms2xClick(view: View) {
        if (isLiveRecharge) {
            findViewById<TextView>(R.id.tv_sms_units).text = (getSmsUnits() + liveStreamData?.data?.minimumLive!! * 2).toString()
            updateLiveTotals()
        } else {
            findViewById<TextView>(R.id.tv_sms_units).text = (getSmsUnits() + smsDetails!!.minimumSMS * 2).toString()
            updateSmsTotals()
        }
    }

    /**
     * This adds the same multiple of the minimum that the show methods printed on this label, for
     * the active mode.
     */
    private fun onMinSms5xClick(view: View) {
        if (isLiveRecharge) {
            findViewById<TextView>(R.id.tv_sms_units).text = (getSmsUnits() + liveStreamData?.data?.minimumLive!! * 4).toString()
            updateLiveTotals()
        } else {
            findViewById<TextView>(R.id.tv_sms_units).text = (getSmsUnits() + smsDetails!!.minimumSMS * 5).toString()
            updateSmsTotals()
        }
    }

    /**
     * Empty text reads as zero in getSmsUnits, so the totals fall to 0 and the clear label turns
     * grey.
     */
    private fun onClearClick(view: View) {
        findViewById<TextView>(R.id.tv_sms_units).text = null
        if (isLiveRecharge)
            updateLiveTotals()
        else
            updateSmsTotals()
    }

    /**
     * A zero count is rejected. The live path also enforces a minimum and sends the amount in
     * hundredths, while the SMS subtotal is already in hundredths.
     */
    private fun onPayClick(view: View) {

        val units: Long = getSmsUnits()

        if (units == 0L) {
            showToast(R.string.select_non_zero_value)
            return
        }

        if (isLiveRecharge) {
            // A missing negativeCredits counts as 0. For example, negativeCredits 3 and
            // minimumLive 2 require at least 5 units.
            val minCredit: Long = liveStreamData?.data?.negativeCredits?.toLong() ?: 0
            val minCredits: Long = minCredit + liveStreamData?.data?.minimumLive!!
            Log.d("mincredits", "" + minCredits)
            if (getSmsUnits() < minCredits) {
                showError(getString(R.string.minimun_recharge_should_be_of, minCredits))
            } else {
                // For example, 5 units at perLiveCost 12.5 gives 62.50. An 18 tax adds 11.25, for
                // a total of 73.75, and 73.75 * 100 sends 7375.
                val subTotal = this.roundToTwoDecimals(getSmsUnits().toFloat() * liveStreamData?.data?.perLiveCost!!)
                val totalWithTaxes = subTotal + this.roundToTwoDecimals(((liveStreamData?.data?.tax ?: 0f) * subTotal / 100))

                startPayment((totalWithTaxes * 100).toLong(), getSmsUnits(), "Live Recharge")
            }
        } else {
            // For example, 150 units at perSmsCost 15 gives 2250. An 18 tax adds 405.0, so 2655 is
            // sent. toLong drops any remaining fraction.
            val subTotal = getSmsUnits() * smsDetails!!.perSmsCost
            val totalWithTaxes = subTotal + this.roundToTwoDecimals(smsDetails?.tax!! * subTotal / 100)

            startPayment(totalWithTaxes.toLong(), getSmsUnits(), "SMS Recharge")
        }
    }

    /**
     * Both success callbacks finish with RESULT_OK and an empty intent, so the caller receives
     * only the OK code.
     */
    override fun onSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onLiveStreamRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Empty or null text counts as 0. Any other text is parsed with toLong, which throws on
     * non-numeric content.
     */
    private fun getSmsUnits(): Long {
        val smsUnitsStr = findViewById<TextView>(R.id.tv_sms_units).text

        return if (TextUtils.isEmpty(smsUnitsStr))
            0
        else
            smsUnitsStr.toString().toLong()
    }

    private fun updateSmsTotals() {
        findViewById<TextView>(R.id.tv_total_sms).text = getSmsUnits().toString()
        // perSmsCost is in hundredths, so the subtotal keeps its fraction, as the payment does.
        // Example: 150 * 15 = 2250, and 2250 / 100 = 22.50.
        val subTotal: Float = getSmsUnits() * smsDetails!!.perSmsCost / 100f
        // Only the tax is rounded here. With a subtotal of 22.50 and an 18 tax, the GST is 4.05
        // and the total is 26.55.
        val gstAmount: Float = this.roundToTwoDecimals(smsDetails?.tax!! * subTotal / 100)
        val total: Float = (subTotal + gstAmount).toFloat()
        val formatter = NumberFormatter.getInstance()
        findViewById<TextView>(R.id.tv_subtotal_sms).text = formatter.formatNumber(subTotal.toString(), 2)
        findViewById<TextView>(R.id.tv_gst_sms).text = formatter.formatCurrency(gstAmount.toString())
        findViewById<TextView>(R.id.tv_price).text = formatter.formatCurrency(total.toString())
        findViewById<Button>(R.id.btn_pay).text = getString(R.string.recharge_for, formatter.formatNumber(total.toString(), 2))

        // The clear label is grey at zero units and uses the primary color otherwise.
        if (getSmsUnits() == 0L)
            findViewById<TextView>(R.id.tv_clear).setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else
            findViewById<TextView>(R.id.tv_clear).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * perLiveCost is used as a whole-currency price here. The subtotal is rounded before tax, as
     * in the live branch of onPayClick, so the total shown matches the charged amount divided by
     * 100.
     */
    private fun updateLiveTotals() {
        findViewById<TextView>(R.id.tv_total_sms).text = getSmsUnits().toString()
        val subTotal = this.roundToTwoDecimals(getSmsUnits().toFloat() * liveStreamData?.data?.perLiveCost!!)
        val gstAmount: Float = this.roundToTwoDecimals((liveStreamData?.data?.tax ?: 0f) * subTotal / 100f)
        val total: Float = subTotal + gstAmount
        val formatter = NumberFormatter.getInstance()
        findViewById<TextView>(R.id.tv_subtotal_sms).text = formatter.formatCurrency(subTotal.toString())
        findViewById<TextView>(R.id.tv_gst_sms).text = formatter.formatCurrency(gstAmount.toString())
        findViewById<TextView>(R.id.tv_price).text = formatter.formatCurrency(total.toString())
        // The sum is rounded again because adding two rounded Float values can carry stray digits.
        findViewById<Button>(R.id.btn_pay).text = getString(R.string.recharge_for, formatter.formatNumber(this.roundToTwoDecimals(total).toString(), 2))

        if (getSmsUnits() == 0L)
            findViewById<TextView>(R.id.tv_clear).setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else
            findViewById<TextView>(R.id.tv_clear).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

    }

    /**
     * Formats with the root locale, whatever the device's, so the text has ASCII digits and a dot
     * that toFloat can parse. %.2f has no grouping flag, so no commas appear. Example: 3.14159f
     * becomes 3.14.
     */
    private fun roundToTwoDecimals(value: Float): Float {
        return String.format(Locale.ROOT, "%.2f", value).toFloat()
    }

    /**
     * The amount is sent as a Long extra, the count as a string under PARAM_ID, and the label
     * under PARAM_ID_LABEL. The request code is matched in onActivityResult.
     */
    private fun startPayment(amount: Long, smsCount: Long, label: String) {
        Log.d("amount", "" + amount)
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
        intent.putExtra("PARAM_AMOUNT", amount)
        intent.putExtra("PARAM_ID", smsCount.toString())
        intent.putExtra("PARAM_ID_LABEL", label)
        startActivityForResult(intent, 6009)
    }

    /**
     * Only an OK result for this request code acts, and any other result leaves the screen
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {

            // Without the returned payment id the user sees an error toast and no recharge call is
            // made.
            val razorpayId = intent?.getStringExtra("PARAM_RAZORPAY_ID") ?: kotlin.run {
                showToast(R.string.error_occured)
                return
            }

            // The count echoed back by the payment screen is preferred. If it is absent or
            // unparsable, the current units field is used instead.
            val smsCount = intent.getStringExtra("PARAM_ID")?.toLongOrNull()
                    ?: getSmsUnits()

            // The amount defaults to 0 when the payment screen does not return it, and the mode
            // picks which presenter recharge call receives the values.
            if (isLiveRecharge)
                presenter.rechargeLiveStream(
                        razorpayId,
                        intent.getLongExtra("PARAM_AMOUNT", 0L),
                        smsCount
                )
            else
                presenter.rechargeSms(
                        razorpayId,
                        intent.getLongExtra("PARAM_AMOUNT", 0L),
                        smsCount
                )
        }
    }
}

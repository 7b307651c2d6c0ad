/*
 * Runs the one-time-code step of login for a mobile number or an e-mail address. initViews reads
 * the org settings and the arguments, shows where the code was sent and asks viewModel to generate
 * a code. observeViewModel reacts to the loading, error and success states by toggling the resend
 * controls and starting a one-second countdown. That countdown is posted on handler, paused in
 * onStop and resumed in onStart through pendingTask and resumeResend. A code arrives either typed
 * and checked by verifyOtp or through SMSBroadcastReceiver (registered from onResume to onPause),
 * and both end in submitOtp, which answers either LoginBottomSheetActivity or the host's
 * OtpSubmitListener.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.truecaller.android.sdk.TrueProfile
import core.app.main.databinding.FragmentOtpBinding
import co.valmera.app.utils.AppConstants
import core.app.main.helpers.AppSignatureHelper
import co.valmera.app.ui.base.ApiErrorWrapper
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import core.app.main.ui.common.login.OtpView
import core.app.main.ui.common.login.OtpViewModel
import co.valmera.app.ui.common.utils.ViewUtils
import core.app.main.ui.common.utils.dialogs.OtpDescriptionDialog
import core.app.main.ui.common.utils.dialogs.TruecallerDialog
import kotlin.properties.Delegates

class OtpFragment : BaseFragment(), OtpView {

    companion object Factory {
        /**
         * Packs the arguments under the keys initViews reads back. A null country still lands in
         * the bundle, and initViews then keeps the org setting's countryISO unless
         * ViewUtils.hasText accepts the argument.
         */
        fun create(
            manualOTP: Int,
            otpEventType: AppConstants.OtpEventType,
            country: String?
        ): OtpFragment {
            val args = Bundle().apply {
                putInt("param_manual_otp", manualOTP)
                putString("PARAM_OTP_EVENT_TYPE", otpEventType.eventType)
                putString("PARAM_COUNTRY_EXT", country)
            }
            return OtpFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Holds 0 for a mobile code and 1 for an e-mail code, as initViews derives it from
     * isMobileOtp. It goes with every generate, retry and submit call, and verifyOtp blocks manual
     * entry only when it is 0.
     */
    private var otpType: Int = 0
    private var eventType: String? = null

    // Setting new credentials re-initialises the screen for the new mobile number or e-mail
    var receivedCredentials: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        if (isAdded && isVisible) {
            contact = newValue
            useEmail = ViewUtils.isEmail(contact)
            if (useEmail) {
                otpType = 1
            }
            isMobileOtp = !useEmail
            initViews(null)
        }
    }
    private var mobileDescription: String? = null
    private var emailDescription: String? = null
    private var otpHeading: String? = null
    private var smsReceiver: SMSBroadcastReceiver? = null
    lateinit var otpBinding: FragmentOtpBinding
    private var loginId: String? = null
    /**
     * Replaced by the org setting retryOtpCount in initViews. updateResendVisibility shows the
     * exhausted notice once resendCount reaches this value.
     */
    private var retryLimit = AppConstants.YesNoFlag.NO.value
    /**
     * Grows by one each time a countdown runs out, is reset to 0 by initViews and is sent with
     * every retry request.
     */
    private var resendCount = 0
    /**
     * Comes from the generate response in applyOtpResponse and is handed on in submitOtp. It stays
     * 0 until a SUCCESS state has arrived.
     */
    private var sessionId: Long = 0
    private lateinit var viewModel: OtpViewModel
    /**
     * Holds the single scheduled countdown tick. While it is non-null, onStop treats the countdown
     * as still running.
     */
    private var pendingTask: Runnable? = null
    /**
     * Starts from the argument param_manual_otp and is overridden by a valid isManualOtp from the
     * generate response. A value of 0 stops verifyOtp from accepting a typed mobile code.
     */
    private var manualOtpFlag = AppConstants.YesNoFlag.YES.value
    private val featureFlag = AppConstants.YesNoFlag.NO.value
    /**
     * startCountdown decrements before it schedules a tick, so from 46 the timer shows 45, 44, …
     * 1, and the tick after the one showing 1 finds 0 and reveals the resend options.
     */
    private var countdownSeconds = 46

    private var contact: String? = null
    private var countryCode: String? = null
    private var handler: Handler? = null
    private var isMobileOtp: Boolean = false
    /**
     * Set in onStop when a tick was still pending, and consumed by onStart to restart the
     * countdown.
     */
    private var resumeResend: Boolean = false
    private var useEmail: Boolean = false
    private var callbacks: OtpHostCallbacks? = null
    private var submitListener: OtpSubmitListener? = null
    /**
     * Set by the host through updateManualMode. It picks the host callback in onOtpExit and is
     * passed to onOTPSubmit.
     */
    private var isManualMode: Boolean = false

    /**
     * Implemented by the host context and picked up in onAttach. When the host does not implement
     * it, callbacks stays null and every call through it is skipped.
     */
    interface OtpHostCallbacks {
        fun onCredentialsReady(extras: Bundle)
        fun onManualOtpSubmit()
        fun onRetryOtp()
    }

    /**
     * Found on the host context in onAttach, like OtpHostCallbacks. submitOtp calls it with the
     * contact, the typed code, otpType, sessionId and isManualMode, and leaves profile at its
     * default.
     */
    interface OtpSubmitListener {
        fun onOTPSubmit(
            contact: String = "",
            otp: String = "",
            otpType: Int,
            sessionId: Long = -1,
            isManualMode: Boolean = false,
            profile: TrueProfile? = null
        )
    }

    fun updateManualMode(manual: Boolean) {
        isManualMode = manual
    }

    /**
     * In manual mode this tells the host that the code was entered by hand, and otherwise asks it
     * to retry. Nothing happens when the host lacks OtpHostCallbacks.
     */
    override fun onOtpExit() {
        val hostCallbacks = callbacks
        if (isManualMode) {
            if (hostCallbacks != null) {
                hostCallbacks.onManualOtpSubmit()
            }
        } else if (hostCallbacks != null) {
            hostCallbacks.onRetryOtp()
        }
    }

    /**
     * Runs from onCreateView and again whenever receivedCredentials changes. It clears the entry
     * field, resendCount and the verify button, then reads the org settings and after them the
     * arguments, so a non-empty PARAM_COUNTRY_EXT wins over the org's countryISO.
     */
    override fun initViews(view: View?) {
        setClickListeners()
        viewModel.setAppSignature(getAppSignature())
        otpBinding.etOtp.requestFocus()
        otpBinding.etOtp.setText("")
        otpBinding.tvRetryExhausted.visibility = View.GONE
        resendCount = 0
        ViewUtils.setEnabledState(otpBinding.llVerifyOtp, false)
        otpBinding.llVerifyOtp.updateState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)
        // Derived again here from isMobileOtp, so this value overrides the one the
        // receivedCredentials observer set.
        otpType = if (isMobileOtp) 0 else 1
        val response =
            viewModel.dataManager.orgSettings
        if (response != null) {
            val data = response.data
            if (data != null) {
                countryCode = data.countryISO
                retryLimit = data.retryOtpCount
                mobileDescription = data.otpDescriptionForMobile
                emailDescription = data.otpDescriptionForEmail
                otpHeading = data.otpHeading
            }
        }
        val bundle = arguments
        if (bundle != null) {
            manualOtpFlag = bundle.getInt("param_manual_otp")
            eventType = bundle.getString("PARAM_OTP_EVENT_TYPE")
            if (ViewUtils.hasText(bundle.getString("PARAM_COUNTRY_EXT"))) {
                countryCode = bundle.getString("PARAM_COUNTRY_EXT")
            }
        }
        // A mobile number is shown as "+", countryCode, "-", contact, and an e-mail as the bare
        // contact. It is wrapped in a black font tag and rendered by Html.fromHtml, using
        // FROM_HTML_MODE_LEGACY on API 24 and later and the one-argument form before that.
        if (isMobileOtp || useEmail) {
            val str = if (isMobileOtp) "+$countryCode-$contact" else contact
            val html = "<font color='#000000'>$str</font>"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                otpBinding.tvOtpSentTo.setText(
                    Html.fromHtml(
                        getString(
                            R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91,
                            html
                        ), Html.FROM_HTML_MODE_LEGACY
                    )
                )
            } else {
                otpBinding.tvOtpSentTo.setText(
                    Html.fromHtml(
                        getString(
                            R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91,
                            html
                        )
                    )
                )
            }
            if (isMobileOtp) {
                otpBinding.tvVerifyTitle.setText(getString(R.string.verify_your_mobile_number))
            } else {
                otpBinding.tvVerifyTitle.setText(getString(R.string.verify_your_email_address))
            }
        }
        // Local copies allow smart casts on the mutable properties. contact is only assigned in
        // the receivedCredentials observer, so no code is requested until credentials have been
        // set and an event type came in the arguments.
        val contact = contact
        val eventType = eventType
        if (contact != null && eventType != null) {
            viewModel.generateOtp(
                contact,
                organizationId.toInt(),
                otpType,
                false,
                eventType,
                if (countryCode != null) countryCode!! else ""
            )
        }
        // Removing the watcher first keeps repeated initViews calls from attaching it twice.
        otpBinding.etOtp.removeTextChangedListener(otpTextWatcher)
        otpBinding.etOtp.addTextChangedListener(otpTextWatcher)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe casts leave each listener null when the host does not implement that interface.
        callbacks = context as? OtpHostCallbacks
        submitListener = context as? OtpSubmitListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before initViews touches it, and injection must run before
        // ViewModelProvider because viewModelFactory comes from it. observeViewModel runs before
        // initViews so the states of a generate request are observed.
        otpBinding = FragmentOtpBinding.inflate(inflater, container, false)
        val view = otpBinding.root
        fragmentComponent.inject(this)
        viewModel = ViewModelProvider(
            this,
            viewModelFactory
        ).get(OtpViewModel::class.java)
        observeViewModel()
        initViews(view)
        // The receiver lives from here until onDestroy. onResume and onPause register and
        // unregister it only while it is non-null.
        smsReceiver = SMSBroadcastReceiver()
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        smsReceiver = null
    }

    /**
     * Unregisters the receiver from LocalBroadcastManager, pairing with the registration in
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        val smsBroadcastReceiver = smsReceiver
        if (smsBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(
                smsBroadcastReceiver
            )
        }
    }

    override fun onResume() {
        super.onResume()
        val smsBroadcastReceiver = smsReceiver
        if (smsBroadcastReceiver != null) {
            // Starts the SMS Retriever on every resume. Codes reach the fragment only as local
            // broadcasts with the action INTENT_FILTER_SMS.
            startSmsRetriever()
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                smsBroadcastReceiver,
                IntentFilter("INTENT_FILTER_SMS")
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The tick chain stops while the fragment is not visible, so a countdown still running is
        // restarted here from the current countdownSeconds, always with the SMS wording.
        if (resumeResend) {
            resumeResend = false
            startCountdown(false)
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes the pending tick so the chain halts while the fragment is stopped. resumeResend
        // remembers that a countdown was still running.
        if (pendingTask != null) {
            val handler = handler
            val runnable = pendingTask
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable)
            }
        }
        resumeResend = pendingTask != null
    }

    /**
     * Hides the resend button and asks viewModel for a new code by SMS (the false argument),
     * passing the current resendCount. Without a contact nothing is requested.
     */
    fun resendOtpViaSms() {
        otpBinding.tvResendOtp.visibility = View.GONE
        val contact = contact
        if (contact != null) {
            viewModel.retryOtp(
                contact,
                organizationId.toInt(),
                otpType,
                false,
                eventType,
                resendCount,
                if (countryCode != null) countryCode!! else ""
            )
        }
    }

    /**
     * Returns the first app signature from AppSignatureHelper, or null when there is none.
     */
    fun getAppSignature(): String? {
        return AppSignatureHelper(requireContext()).getAppSignatures().firstOrNull()
    }

    fun setClickListeners() {
        otpBinding.tvResendOtp.setOnClickListener { resendOtpViaSms() }
        otpBinding.etOtp.setOnClickListener { it.requestFocus() }
        otpBinding.llVerifyOtp.setOnClickListener { verifyOtp() }
        otpBinding.tvCallOtp.setOnClickListener { requestVoiceOtp() }
        otpBinding.ivOtpInfo.setOnClickListener { showOtpDescription() }
    }

    /**
     * Cancel asks the host to retry. Continue hands the host a bundle with param_prefilled_cred
     * set to "1". Both do nothing without OtpHostCallbacks.
     */
    fun showTruecallerDialog() {
        val truecallerDialog =
            TruecallerDialog(requireContext(), null, object : TruecallerDialog.TruecallerCallback {
                override fun onCancelClicked() {
                    if (callbacks != null) {
                        callbacks?.onRetryOtp()
                    }
                }

                override fun onContinueClicked() {
                    if (callbacks != null) {
                        callbacks?.onCredentialsReady(Bundle().apply {
                            putString("param_prefilled_cred", "1")
                        })
                    }
                }
            }
            )
        if (!truecallerDialog.isShowing()) {
            truecallerDialog.show()
        }
    }

    // Counts down once per second until the resend options can be shown
    fun startCountdown(viaCall: Boolean) {
        countdownSeconds--
        // One chain at a time: the pending tick is kept in pendingTask on handler, so onStop,
        // submitOtp and a restart remove it.
        val handler = handler ?: Handler().also { handler = it }
        // Drops any earlier tick before posting the new one, so two chains never run together.
        pendingTask?.let { handler.removeCallbacks(it) }
        pendingTask = Runnable {
            // A tick that finds the fragment not added or not visible does nothing and ends the
            // chain, but pendingTask stays set, so onStop still marks it for restart.
            if (isAdded && isVisible) {
                if (countdownSeconds <= 0) {
                    resendCount++
                    updateResendVisibility(true)
                    // The countdown is over, so onStop leaves nothing for onStart to restart.
                    pendingTask = null
                    return@Runnable
                }
                otpBinding.tvResendTimer.visibility = View.VISIBLE
                otpBinding.tvResendTimer.setTextColor(resources.getColor(R.color.gray100))
                if (viaCall) {
                    otpBinding.tvResendTimer.setText(
                        getString(
                            R.string.retry_via_call_in_seconds,
                            countdownSeconds.toString()
                        )
                    )
                } else {
                    otpBinding.tvResendTimer.setText(
                        getString(
                            R.string.resend_code_in,
                            countdownSeconds.toString()
                        )
                    )
                }
                startCountdown(viaCall)
            }
        }
        // Handler() with no arguments binds to the calling thread's looper. Each tick fires one
        // second later.
        handler.postDelayed(pendingTask!!, 1000)
    }

    fun requestVoiceOtp() {
        // Requests a code by voice call (the true argument) only when featureFlag equals YES, and
        // otherwise shows a toast.
        if (featureFlag == AppConstants.YesNoFlag.YES.value) {
            val contact = contact
            if (contact != null) {
                viewModel.retryOtp(
                    contact,
                    organizationId.toInt(),
                    otpType,
                    true,
                    eventType,
                    resendCount,
                    if (countryCode != null) countryCode!! else ""
                )
            }
        } else {
            showToast(R.string.this_feature_not_available)
        }
    }

    fun verifyOtp() {
        // The fixed test number may always enter the OTP by hand
        if (contact != "5550100100" && manualOtpFlag == 0 && otpType == 0) {
            showMessage(R.string.manual_entry_otp_has_been_disabled_by_app_owner)
            return
        }
        // Only the length is checked. For example, "1234" is submitted, "123" shows wrong_otp and
        // an empty field shows please_enter_valid_otp.
        val otpText = otpBinding.etOtp.text.toString()
        if (otpText.isNotEmpty() && otpText.length == 4) {
            // Zeroing the countdown ends it (submitOtp removes the pending tick), so a restart or
            // the 2 second error handler of a later entry restores the resend options.
            countdownSeconds = 0
            submitOtp(otpText)
            return
        }
        otpBinding.tvErrorInfo.visibility = View.VISIBLE
        if (otpText.isEmpty()) {
            otpBinding.tvErrorInfo.text = getString(R.string.please_enter_valid_otp)
        } else {
            otpBinding.tvErrorInfo.text = getString(R.string.wrong_otp)
        }
        ViewUtils.startShakeAnimation(otpBinding.tvErrorInfo)
        otpBinding.tvResendOtp.visibility = View.GONE
        otpBinding.tvCallOtp.visibility = View.GONE
        otpBinding.viewCallDivider.visibility = View.GONE
        // After 2 seconds this hides the error and brings back the resend controls, but only when
        // the countdown has already ended.
        Handler().postDelayed({
            otpBinding.tvErrorInfo.visibility = View.GONE
            if (countdownSeconds <= 0) {
                if (featureFlag == AppConstants.YesNoFlag.YES.value) {
                    otpBinding.tvCallOtp.visibility = View.VISIBLE
                    otpBinding.viewCallDivider.visibility = View.VISIBLE
                }
                otpBinding.tvResendOtp.visibility = View.VISIBLE
            }
        }, 2000)
    }

    /**
     * The task's success and failure are only logged. Codes arrive through the broadcast receiver,
     * not through this task.
     */
    fun startSmsRetriever() {
        val task = SmsRetriever.getClient(requireActivity()).startSmsRetriever()
        task.addOnSuccessListener {
            Log.e(
                "SMS",
                "success"
            )
        }
        task.addOnFailureListener { Log.d("SMS", "failure") }
    }

    fun observeViewModel() {
        viewModel.getGenerateOtpLiveData().observe(viewLifecycleOwner) { apiState ->
            when (apiState.status) {
                ResourceStatus.LOADING -> {
                    // While loading, an offline device gets the no-internet message. Otherwise the
                    // resend controls are hidden and the generating message is shown.
                    if (!isNetworkConnected()) {
                        showMessage(R.string.no_internet_error)
                    } else {
                        updateResendVisibility(false)
                        showMessage(R.string.lbl_otp_generate_msg)
                    }
                }
                ResourceStatus.ERROR -> {
                    // The request failed, so the resend options hidden while loading come back.
                    updateResendVisibility(true)
                    val error = apiState.error
                    if (error != null) {
                        val errorWrapper = error as ApiErrorWrapper
                        val apiError = errorWrapper.retrofitException
                        if (apiError != null) {
                            // Only a 424 error, the first time viewModel has not yet shown the
                            // alternate option, can lead to the Truecaller dialog. Every other
                            // error code gets the generic message.
                            if (viewModel.hasShownAlternateOption() || apiError.code != 424) {
                                logError(errorWrapper.localizedMessage)
                                showMessage(R.string.otp_generate_error)
                                return@observe
                            }
                            val response = viewModel.dataManager.orgSettings
                            val showAlternate = response?.data?.toShowAlternateOption
                            // Even for that first 424, the dialog appears only when the org
                            // setting toShowAlternateOption passes ViewUtils.isFlagEnabled.
                            if (!ViewUtils.isFlagEnabled(showAlternate)) {
                                logError(errorWrapper.localizedMessage)
                                showMessage(R.string.otp_generate_error)
                            } else {
                                showTruecallerDialog()
                            }
                        }
                    }
                }
                // Stores the session and manual flag, then sets the countdown to 46 and starts it,
                // so the timer first shows 45.
                ResourceStatus.SUCCESS -> {
                    apiState.data?.let { applyOtpResponse(it) }
                    resetCountdown(false)
                    startCountdown(false)
                }
                else -> {}
            }
        }
    }

    fun applyOtpResponse(response: GenerateOtpResponse) {
        sessionId = response.sessionId
        // manualOtpFlag is replaced only when ViewUtils.isValidFlag accepts the response value,
        // and otherwise keeps its earlier value.
        if (ViewUtils.isValidFlag(response.isManualOtp())) {
            manualOtpFlag = response.isManualOtp()
        }
    }

    fun updateResendVisibility(show: Boolean) {
        // The exhausted notice is never hidden here, only in initViews, so once shown it stays for
        // this contact.
        if (resendCount >= retryLimit) {
            otpBinding.tvRetryExhausted.visibility = View.VISIBLE
        }
        // The timer is hidden only when revealing the options. Passing false leaves it as it was.
        if (show) {
            otpBinding.tvResendTimer.visibility = View.GONE
        }
        otpBinding.tvResendOtp.visibility = ViewUtils.toVisibility(show)
        // The call option and its divider follow show only when featureFlag equals YES.
        if (featureFlag == AppConstants.YesNoFlag.YES.value) {
            otpBinding.tvCallOtp.visibility = ViewUtils.toVisibility(show)
            otpBinding.viewCallDivider.visibility = ViewUtils.toVisibility(show)
        }
    }

    fun resetCountdown(useVoice: Boolean) {
        // Gives 16 for a voice code and 46 otherwise. Because startCountdown decrements first, the
        // visible counts start at 15 and 45.
        countdownSeconds = if (useVoice) 16 else 46
    }

    fun showOtpDescription() {
        OtpDescriptionDialog(
            requireContext(), if (useEmail) emailDescription else mobileDescription,
            otpHeading
        ).show()
    }

    /**
     * Reacts only after each edit, re-evaluating the verify button.
     */
    private val otpTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            updateVerifyButtonState()
        }
    }

    fun updateVerifyButtonState() {
        // Any non-empty text enables the button. The four-character rule is applied later in
        // verifyOtp.
        if (otpBinding.etOtp.text.toString().isNotEmpty()) {
            ViewUtils.setEnabledState(otpBinding.llVerifyOtp, true)
        } else {
            ViewUtils.setEnabledState(otpBinding.llVerifyOtp, false)
        }
    }

    fun submitOtp(otpText: String) {
        // Clears every pending tick on handler, which stops the countdown.
        handler?.removeCallbacksAndMessages(null)
        hideKeyboard()
        val loginActivity = activity as? LoginBottomSheetActivity
        loginId = loginActivity?.loginId
        val email: String?
        if (loginId != null) {
            val bundle = Bundle().apply {
                putString("param_otp_token", otpText)
                putLong("param_session_id", sessionId)
                // Each channel flag is 1 or 0 and follows isMobileOtp and useEmail.
                putInt("param_via_sms", if (isMobileOtp) 1 else 0)
                putInt("param_via_email", if (useEmail) 1 else 0)
            }
            val intent = Intent().apply {
                putExtras(bundle)
            }
            loginActivity?.setResult(Activity.RESULT_OK, intent)
            loginActivity?.finish()
        } else {
            if (useEmail) {
                otpBinding.llVerifyOtp.showLoading(true, getString(R.string.verifying_email))
            } else {
                otpBinding.llVerifyOtp.showLoading(true, getString(R.string.verifying_mobile_no))
            }
            // email holds the contact whether it is a mobile number or an address. The matching
            // login field is stored and the other is cleared before the listener is called.
            email = contact
            if (email != null) {
                if (isMobileOtp) {
                    viewModel.dataManager.setLoginMobile(email)
                    viewModel.dataManager.setLoginEmail("")
                } else {
                    viewModel.dataManager.setLoginMobile("")
                    viewModel.dataManager.setLoginEmail(email)
                }
                submitListener?.onOTPSubmit(
                    contact = email, otp = otpText, otpType = otpType,
                    sessionId = sessionId, isManualMode = isManualMode
                )
                // Restores the verify button after 800 ms, however verification turns out.
                Handler().postDelayed({
                    if (isAdded || isVisible) {
                        otpBinding.llVerifyOtp.updateState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)
                    }
                }, 800)
            }
        }
    }

    /**
     * Fills the field, which runs the watcher, then submits directly, skipping verifyOtp's
     * manual-entry and length checks.
     */
    fun setOtpAndVerify(otp: String) {
        otpBinding.etOtp.setText(otp)
        submitOtp(otp)
    }

    /**
     * An inner class, so it can call the fragment's setOtpAndVerify and showToast. A missing or
     * null PARAM_SMS extra only prompts the user to type the code.
     */
    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!intent.hasExtra("PARAM_SMS")) {
                showToast(R.string.please_enter_otp)
            } else {
                val sms = intent.getStringExtra("PARAM_SMS")
                if (sms != null) {
                    setOtpAndVerify(sms)
                } else {
                    showToast(R.string.please_enter_otp)
                }
            }
        }
    }
}

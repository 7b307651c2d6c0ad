/*
 * Drives login in two steps on one screen: the contact form, and a single OtpFragment added into
 * flLoginOtp. The two are toggled by hiding one and showing the other. Continue passes the trimmed
 * contact to the fragment. The fragment's callbacks either return to the form or, through
 * onOTPSubmit, send the code for verification. A successful verification stores the token, user
 * and organisation in UserPrefs, switches the screen to a logged-in line and starts the student
 * home. The organisation settings are requested once in onCreate and kept in the same UserPrefs.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.login_signup_otp.OtpVerifyRequest
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.LoginApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ApiErrorWrapper
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.AppConstants
import com.truecaller.android.sdk.TrueProfile
import javax.inject.Inject

/**
 * The app's start: asks for a mobile number or e-mail address, then shows the OTP screen for it;
 * a verified code logs the user in and opens home.
 */
class LoginLandingActivity : BaseActivity(), OtpFragment.OtpHostCallbacks, OtpFragment.OtpSubmitListener {

    @Inject
    lateinit var dataManager: UserPrefs
    private lateinit var api: LoginApi
    private var otpFragment: OtpFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_landing)
        getActivityComponent().inject(this)
        // Injection above and this api both come before the settings request, whose callback
        // writes to dataManager.
        api = ApiClient.create(this, LoginApi::class.java)
        // The OTP screen reads the organisation's settings (country code, retry limit, texts) from the data manager.
        api.getOrgSettings(getString(R.string.organization_id).toInt()).enqueue {
            // A failed request leaves orgSettings as it was.
            if (it.status == ResourceStatus.SUCCESS) dataManager.orgSettings = it.data
        }
        findViewById<View>(R.id.btnLoginContinue).setOnClickListener {
            val contact = findViewById<EditText>(R.id.etLoginContact).text.toString().trim()
            // Because of the trim, input of spaces alone counts as empty and gets the toast.
            if (contact.isEmpty()) showToast(R.string.login_enter_contact) else showOtp(contact)
        }
    }

    /** Shows the OTP screen (one for the whole login, so it keeps its state) and hands it the contact. */
    private fun showOtp(contact: String) {
        hideKeyboard()
        findViewById<View>(R.id.llLoginForm).visibility = View.GONE
        // The fragment is created and added only on the first Continue. commitNow attaches it at
        // once, so the show and the credentials that follow reach an added fragment.
        val fragment = otpFragment ?: OtpFragment.create(AppConstants.YesNoFlag.YES.value, AppConstants.OtpEventType.LOGIN, null).also {
            otpFragment = it
            supportFragmentManager.beginTransaction().add(R.id.flLoginOtp, it).commitNow()
        }
        supportFragmentManager.beginTransaction().show(fragment).commitNow()
        fragment.receivedCredentials = contact
    }

    /** Back to the number or e-mail entry, with what was typed still there. */
    private fun showForm() {
        otpFragment?.let { supportFragmentManager.beginTransaction().hide(it).commitNow() }
        findViewById<View>(R.id.llLoginForm).visibility = View.VISIBLE
    }

    override fun onCredentialsReady(extras: Bundle) = showForm()

    override fun onManualOtpSubmit() = showForm()

    override fun onRetryOtp() = showForm()

    override fun onBackPressed() {
        // While the OTP screen is visible, back goes to its onOtpExit. With no OTP screen, or a
        // hidden one, the default back handling runs.
        otpFragment?.takeIf { it.isVisible }?.onOtpExit() ?: super.onBackPressed()
    }

    override fun onOTPSubmit(contact: String, otp: String, otpType: Int, sessionId: Long, isManualMode: Boolean, profile: TrueProfile?) {
        val request = OtpVerifyRequest(contact, otp, otpType, sessionId, getString(R.string.organization_id).toInt())
        api.verifyOtp(request).enqueue { result ->
            val login = result.data
            // A success without a user is handled as a failure and shows the toast.
            if (result.status == ResourceStatus.SUCCESS && login?.user != null) {
                dataManager.accessToken = login.token
                dataManager.userId = login.user.id
                dataManager.userName = login.user.name
                dataManager.userType = login.user.type
                // A missing permission list becomes an empty set, and repeated entries collapse to
                // one.
                dataManager.userPermissions = login.user.permissions.orEmpty().toSet()
                dataManager.organizationDetails = login.organizationDetails
                openHome()
            } else {
                // The server's message is shown when the error is an ApiErrorWrapper with a
                // message; otherwise the wrong-OTP text is shown.
                showToast((result.error as? ApiErrorWrapper)?.message ?: getString(R.string.wrong_otp))
            }
        }
    }

    private fun openHome() {
        showStoredLogin()
        startActivity(Intent(this, StudentHomeActivity::class.java))
    }

    private fun showStoredLogin() {
        // showForm is called here to hide the OTP fragment. The form it shows is hidden again on
        // the next line, so only tvLoggedIn stays visible.
        showForm()
        findViewById<View>(R.id.llLoginForm).visibility = View.GONE
        findViewById<TextView>(R.id.tvLoggedIn).apply {
            visibility = View.VISIBLE
            text = getString(R.string.login_logged_in_as, dataManager.userName, dataManager.userId, dataManager.userType)
        }
    }
}

package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants

/**
 * Login inside another flow: the OTP screen for the contact it is handed ("param_contact"); for the
 * login [loginId] ("param_login_id") the typed code goes back to the caller (RESULT_OK).
 */
class LoginBottomSheetActivity : BaseActivity() {

    var loginId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_bottom_sheet)
        loginId = intent.getStringExtra("param_login_id")
        val fragment = OtpFragment.create(AppConstants.YesNoFlag.YES.value, AppConstants.OtpEventType.LOGIN, null)
        supportFragmentManager.beginTransaction().replace(R.id.flBottomSheetOtp, fragment).commitNow()
        // The OTP screen takes the contact once it is shown (attached to the window).
        findViewById<View>(R.id.flBottomSheetOtp).post { fragment.receivedCredentials = intent.getStringExtra("param_contact") }
    }
}

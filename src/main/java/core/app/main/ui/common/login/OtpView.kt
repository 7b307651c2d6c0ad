package core.app.main.ui.common.login

/** The OTP screen as its host sees it. */
interface OtpView {
    /** The user leaves the code entry (back): the screen tells its host. */
    fun onOtpExit()
}

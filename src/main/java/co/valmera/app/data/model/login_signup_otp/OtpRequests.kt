package co.valmera.app.data.model.login_signup_otp

/** A request for a code (generate or retry) for a mobile number (otpType 0) or e-mail address (otpType 1). */
data class OtpRequest(
    val contact: String,
    val orgId: Int,
    val otpType: Int,
    val viaCall: Boolean,
    val eventType: String?,
    val country: String,
    val appSignature: String?,
    val resendCount: Int = 0
)

/** The code the user typed, for the OTP session that sent it. */
data class OtpVerifyRequest(val contact: String, val otp: String, val otpType: Int, val sessionId: Long, val orgId: Int)

/** A verified login: the user's token, who the user is, and the user's organisation. */
class LoginResponse(val token: String? = null, val user: LoginUser? = null, val organizationDetails: OrganizationDetails? = null)

/** [type] is the user type the screens compare (AppConstants.UserRole); [permissions] what the user may do. */
class LoginUser(val id: Int = 0, val name: String? = null, val type: Int = 0, val permissions: List<String>? = null)

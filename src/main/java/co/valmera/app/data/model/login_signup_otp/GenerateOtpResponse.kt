package co.valmera.app.data.model.login_signup_otp

import com.google.gson.annotations.SerializedName

/** The backend's answer to a code request: the OTP session, and whether the code may be typed by hand (a YesNoFlag value). */
class GenerateOtpResponse(
    val sessionId: Long = 0,
    @SerializedName("isManualOtp") private val manualOtp: Int = -1
) {
    fun isManualOtp(): Int = manualOtp
}

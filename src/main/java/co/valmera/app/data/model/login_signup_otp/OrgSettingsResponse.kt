package co.valmera.app.data.model.login_signup_otp

/** The organisation's settings, as the backend sends them and the data manager keeps them. */
class OrgSettingsResponse(val data: OrgSettings? = null)

class OrgSettings(
    val countryISO: String? = null,
    val retryOtpCount: Int = 0,
    val otpDescriptionForMobile: String? = null,
    val otpDescriptionForEmail: String? = null,
    val otpHeading: String? = null,
    val toShowAlternateOption: Int? = null
)

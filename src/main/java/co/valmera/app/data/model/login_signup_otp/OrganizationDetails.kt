package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The user's organisation. */
class OrganizationDetails(val helpAndSupport: HelpAndSupport?) {
    /** Where the organisation sends its users for help, and whether recharges go there instead. */
    class HelpAndSupport(val deeplink: DeeplinkModel?, val isRedirect: Boolean)
}

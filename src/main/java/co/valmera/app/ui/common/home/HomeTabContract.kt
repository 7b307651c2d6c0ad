package co.valmera.app.ui.common.home

import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs

/** What the home screen offers its tabs and sheets: its tabs, the organisation, checkout and refresh. */
interface HomeTabContract {
    fun getBottomTabs(): ArrayList<BottomTabs>?
    fun getOrganizationDetails(): OrganizationDetails?
    fun handleCourseCheckout(cancelDeeplink: DeeplinkModel?, checkoutDeeplink: DeeplinkModel?)
    fun onPaymentMethodSelected(methodModel: GatewayMethodModel)
    fun refreshHome()
}

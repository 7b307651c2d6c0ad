/*
 * Connects the recharge screen to the backend. Each fetch or recharge call is queued, and its
 * callback passes a success to the attached view or sends the failure's message through showError.
 * The view is held between onAttach and onDetach, so callbacks that arrive after onDetach find a
 * null view and do nothing. Both recharge kinds send the same JSON body of payment id, amount and
 * count. Answers about the user, permissions and organisation come straight from UserPrefs, with
 * no network call.
 */
package co.valmera.app.ui.tutor.recharge

import android.app.Application
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.user.UserModel
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.RechargeApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ApiResource
import co.valmera.app.ui.base.ResourceStatus
import com.google.gson.JsonObject

/**
 * Fetches the SMS and live-hours details from the backend and sends paid recharges to it; answers
 * from the data manager who the user is, what the user may do and what the organisation asks.
 */
class RechargePresenter<V : RechargeView>(application: Application, private val dataManager: UserPrefs) {
    private val api = ApiClient.create(application, RechargeApi::class.java)
    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        view = null
    }

    fun getCurrentUser() = UserModel(dataManager.userType)

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.organizationDetails

    /**
     * Only an explicit true redirects; a null organisation, help-and-support section or flag gives
     * false.
     */
    fun shouldRedirectToHelpAndSupport() = getOrganizationDetails()?.helpAndSupport?.isRedirect == true

    fun hasRechargePermission() = dataManager.userPermissions.contains(PERMISSION_RECHARGE)

    fun fetchSmsDetails() = api.getSmsDetails().enqueue { res ->
        if (res.status == ResourceStatus.SUCCESS) view?.showSmsDetails(res.data?.data) else showError(res)
    }

    /**
     * Unlike fetchSmsDetails, a successful response with a null body never reaches the view.
     */
    fun fetchLiveStreamDetails() = api.getLiveStreamDetails().enqueue { res ->
        if (res.status == ResourceStatus.SUCCESS) res.data?.let { view?.showLiveStreamData(it) } else showError(res)
    }

    fun rechargeSms(razorpayId: String, amount: Long, count: Long) =
        api.rechargeSms(recharge(razorpayId, amount, count)).enqueue { res ->
            if (res.status == ResourceStatus.SUCCESS) view?.onSmsRechargeSuccess() else showError(res)
        }

    fun rechargeLiveStream(razorpayId: String, amount: Long, count: Long) =
        api.rechargeLiveStream(recharge(razorpayId, amount, count)).enqueue { res ->
            if (res.status == ResourceStatus.SUCCESS) view?.onLiveStreamRechargeSuccess() else showError(res)
        }

    /**
     * Both recharge endpoints get this same body; only the API method differs.
     */
    private fun recharge(razorpayId: String, amount: Long, count: Long) = JsonObject().apply {
        addProperty("razorpayPaymentId", razorpayId)
        addProperty("amount", amount)
        addProperty("count", count)
    }

    private fun showError(res: ApiResource<*>) {
        // A failure without a message is shown as an empty string rather than null.
        view?.showError(res.error?.message ?: "")
    }

    companion object {
        /** The user permission that allows buying SMS and live hours. */
        const val PERMISSION_RECHARGE = "RECHARGE"
    }
}

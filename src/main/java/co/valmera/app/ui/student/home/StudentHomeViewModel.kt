/*
 * Turns HomeApi calls into LiveData that the student home observes. Most calls go through the
 * private into helper, which posts a loading state and then the call's result to one LiveData per
 * request. fetchInitialData and checkBatchAccess map results by hand: the first fans one response
 * out to three LiveData, the second attaches the batch code to errors. logFunnelEvent and the
 * permission check post nothing. Values come from the UserPrefs passed in.
 */
package co.valmera.app.ui.student.home

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.user.UserModel
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.HomeApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ApiResource
import q.a.c_2
import retrofit2.Call

/** The student home's data: tabs, the sticky card, batch access and joining, and the checkout calls. */
class StudentHomeViewModel(application: Application, val dataManager: UserPrefs) : AndroidViewModel(application) {

    /**
     * One api instance serves every request of this view model.
     */
    private val api = ApiClient.create(application, HomeApi::class.java)

    /** The user on this screen is a student. */
    val currentUser: UserModel get() = UserModel(USER_TYPE_STUDENT, dataManager.userId)
    var organizationDetails: OrganizationDetails? = null

    /**
     * Each request has its own LiveData of ApiResource<Any>, so the data's real type is lost to
     * observers. openCategoryLiveData is the only plain Boolean one.
     */
    val bottomTabsLiveData = MutableLiveData<ApiResource<Any>>()
    val openCategoryLiveData = MutableLiveData<Boolean>()
    val toolbarItemsLiveData = MutableLiveData<ApiResource<Any>>()
    val appSharingLiveData = MutableLiveData<ApiResource<Any>>()
    val batchAccessLiveData = MutableLiveData<ApiResource<Any>>()
    val joinBatchLiveData = MutableLiveData<ApiResource<Any>>()
    val openFeedbackLiveData = MutableLiveData<ApiResource<Any>>()
    val stickyCardLiveData = MutableLiveData<ApiResource<Any>>()
    val stickyCardDismissLiveData = MutableLiveData<ApiResource<Any>>()
    val couponApplyLiveData = MutableLiveData<ApiResource<Any>>()
    val paymentGatewaysLiveData = MutableLiveData<ApiResource<Any>>()
    val couponReleaseLiveData = MutableLiveData<ApiResource<Any>>()
    val cartLiveData = MutableLiveData<ApiResource<Any>>()

    /**
     * The cast from ApiResource<T> to ApiResource<Any> is unchecked; it only widens the data type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Call<T>.into(liveData: MutableLiveData<ApiResource<Any>>) {
        // Loading is posted before the call is queued, so observers see it before the result.
        liveData.value = ApiResource.loading()
        enqueue { liveData.value = it as ApiResource<Any> }
    }

    /** The toolbar items, the sharing prompt and whether feedback is due; the category screen may open. */
    fun fetchInitialData() {
        // Set before the request, so the category screen may open whatever the answer is.
        openCategoryLiveData.value = true
        api.initialData().enqueue {
            // Toolbar items and the sharing prompt share the response's status and error, and each
            // takes its own part of the data. With no data, both get null data.
            toolbarItemsLiveData.value = ApiResource(it.status, it.data?.toolbarItems, it.error)
            appSharingLiveData.value = ApiResource(it.status, it.data?.appSharing, it.error)
            // Feedback is posted only when feedbackDue is true. False, null or a failed call leave
            // the previous value.
            if (it.data?.feedbackDue == true) openFeedbackLiveData.value = ApiResource.success(true)
        }
    }

    fun fetchBottomTabs() = api.bottomTabs().into(bottomTabsLiveData)

    fun fetchStickyCard() = api.stickyCard().into(stickyCardLiveData)

    fun dismissStickyCard() = api.dismissStickyCard().into(stickyCardDismissLiveData)

    fun joinBatch(code: String) = api.joinBatch(mapOf("code" to code)).into(joinBatchLiveData)

    /** On 404 the batch code goes with the error, for the join dialog. */
    fun checkBatchAccess(code: String?) {
        batchAccessLiveData.value = ApiResource.loading()
        // A null code is sent as an empty string, while the error keeps the code as passed, null
        // included. Any error takes this path. A result without an error keeps its status and data
        // but not its error field.
        api.batchAccess(code.orEmpty()).enqueue {
            batchAccessLiveData.value = if (it.error != null) ApiResource.error(it.error, code) else ApiResource(it.status, it.data)
        }
    }

    fun applyCoupon(couponCode: String?, courses: ArrayList<String>?) =
        api.applyCoupon(mapOf("couponCode" to couponCode, "courses" to courses)).into(couponApplyLiveData)

    fun fetchPaymentGateways(deeplink: DeeplinkModel?) =
        api.paymentGateways(deeplink?.screen, deeplink?.paramOne).into(paymentGatewaysLiveData)

    fun releaseCoupon(couponCode: String?) = api.releaseCoupon(mapOf("couponCode" to couponCode)).into(couponReleaseLiveData)

    fun logFunnelEvent(eventId: String, courseId: String?, batchId: String?, source: String?, action: String?) {
        // The empty callback ignores the result, and no LiveData changes.
        api.logFunnelEvent(mapOf("eventId" to eventId, "courseId" to courseId, "batchId" to batchId,
            "source" to source, "action" to action)).enqueue { }
    }

    /**
     * Every argument goes into the map under its own name, nulls included, and the result lands in
     * cartLiveData.
     */
    fun createCart(
        paymentReturnTag: String?, gatewayCode: String?, courseList: ArrayList<Int>?, redemptionId: String?,
        amount: Long?, couponCode: String?, isCouponApplied: Boolean?, deliveryAddressId: Int?, returnUrl: String?,
        installmentId: Int?, emiPlan: String?, methodCode: String?, themeColor: String?
    ) = api.createCart(mapOf(
        "paymentReturnTag" to paymentReturnTag, "gatewayCode" to gatewayCode, "courseList" to courseList,
        "redemptionId" to redemptionId, "amount" to amount, "couponCode" to couponCode,
        "isCouponApplied" to isCouponApplied, "deliveryAddressId" to deliveryAddressId, "returnUrl" to returnUrl,
        "installmentId" to installmentId, "emiPlan" to emiPlan, "methodCode" to methodCode, "themeColor" to themeColor
    )).into(cartLiveData)

    /**
     * Makes one c_2 per permission, in order, from its name and whether ContextCompat reports it
     * granted now. No permissions give an empty array.
     */
    fun checkPermissions(vararg permissions: String): Array<c_2> = permissions.map {
        c_2(it, ContextCompat.checkSelfPermission(getApplication(), it) == PackageManager.PERMISSION_GRANTED)
    }.toTypedArray()

    companion object {
        // currentUser always uses this type, whatever type UserPrefs holds.
        const val USER_TYPE_STUDENT = 1
    }
}

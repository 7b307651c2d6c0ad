package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.app.Application
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.CouponApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ResourceStatus
import javax.inject.Inject

/** Asks the backend whether a coupon code is still free. */
class CouponPresenter<V : CouponView> @Inject constructor(application: Application) {
    private val api = ApiClient.create(application, CouponApi::class.java)
    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    /** A failed call reports nothing: the code stays unconfirmed. */
    fun checkCouponCodeAvailability(code: String) {
        api.checkCodeAvailability(code).enqueue { res ->
            val body = res.data
            if (res.status != ResourceStatus.SUCCESS || body == null) return@enqueue
            if (body.data?.available == true) view?.onCouponCodeAvailable(code) else view?.onCouponCodeUnavailable(body)
        }
    }
}

package app.shared.core.ui.tutor.coupon.create

import android.app.Application
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.CouponApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ResourceStatus
import java.util.Calendar
import javax.inject.Inject

/** Fetches the coupon being edited, validates a percentage discount on the backend and checks picked times. */
class CouponCreatePresenter<V : CouponCreateView> @Inject constructor(
    application: Application,
    private val dataManager: UserPrefs
) {
    private val api = ApiClient.create(application, CouponApi::class.java)
    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun getDataManager(): UserPrefs = dataManager

    /** Answers with the stored coupon, or null when the backend has none under [code] or fails. */
    fun fetchCouponDetails(code: String) {
        api.getCoupon(code).enqueue { res ->
            view?.onCouponFetched(if (res.status == ResourceStatus.SUCCESS) res.data else null)
        }
    }

    /** Answers whether the backend accepts [amount] percent, or null when it could not be asked. */
    fun validatePercentageAmount(amount: Int) {
        api.validatePercentage(amount).enqueue { res ->
            view?.onDiscountValidated(if (res.status == ResourceStatus.SUCCESS) res.data?.data?.isMaxPercentageValid else null)
        }
    }

    fun isStartTimeBeforeNow(date: Calendar, hour: Int, minute: Int): Boolean =
        at(date, hour, minute).before(Calendar.getInstance())

    fun isEndTimeBeforeStart(date: Calendar, start: Calendar, hour: Int, minute: Int): Boolean =
        at(date, hour, minute).before(start)

    private fun at(date: Calendar, hour: Int, minute: Int): Calendar = (date.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }
}

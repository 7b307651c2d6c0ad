package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** The details step of coupon creation, as its presenter reports to it. */
interface CouponView {
    fun onCouponCodeAvailable(s: String)
    fun onCouponCodeUnavailable(couponModel: CouponBaseModel)
}

package app.shared.core.ui.tutor.coupon.create

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** The discount step of coupon creation, as its presenter reports to it. */
interface CouponCreateView {
    fun onCouponFetched(response: CouponBaseModel?)
    fun onDiscountValidated(isMaxPercentageValid: Boolean?)
}

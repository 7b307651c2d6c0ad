package co.valmera.app.ui.tutor.couponManagement.couponModels

/** The backend's answer about one coupon code: the coupon it holds under that code, and whether the code is free. */
class CouponBaseModel {
    var data: Data? = null

    class Data {
        var coupon: CouponListModel? = null
        var available: Boolean? = null
    }
}

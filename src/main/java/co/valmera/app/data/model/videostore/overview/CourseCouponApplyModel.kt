package co.valmera.app.data.model.videostore.overview

/** The answer to a coupon apply: errors, or the redemption that holds the coupon. */
class CourseCouponApplyModel(val errors: ArrayList<Error>? = null, val data: Data? = null) {
    class Error(val message: String? = null)
    class Data(val redemptionId: String? = null)
}

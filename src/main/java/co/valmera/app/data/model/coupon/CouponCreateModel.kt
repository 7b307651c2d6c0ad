package co.valmera.app.data.model.coupon

/** The coupon as the creation steps build it, handed from step to step as JSON. */
class CouponCreateModel {
    var discountType: String? = null
    var creditMode: String? = null
    var amount: Float? = null
    var maxAmount: Float? = null
    var startDateTime: String? = null
    var endDateTime: String? = null
    var minimumCartValueAllowed: Float? = null
    var isActive: Boolean? = null
    var name: String? = null
    var code: String? = null
    var couponType: String? = null
    var isApplicableToAllStudents: Boolean? = null
    var isApplicableToAllCourses: Boolean? = null
    var totalLimit: Int? = null
    var userLimit: Int? = null
    var isVisible: Boolean? = null
}

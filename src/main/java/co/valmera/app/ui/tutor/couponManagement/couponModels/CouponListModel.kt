/*
 * A plain mutable holder of one coupon's fields. Every property is nullable and starts as null, so
 * any field the source leaves out stays null and readers must handle it.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels

/** A stored coupon as the backend lists it. */
class CouponListModel {
    var code: String? = null
    var name: String? = null
    var couponType: String? = null
    var discountType: String? = null
    var creditMode: String? = null
    var amount: Double? = null
    var maxAmount: Double? = null
    var minimumCartValueAllowed: Double? = null
    var startDateTime: String? = null
    var endDateTime: String? = null
    var active: Boolean? = null
    var isApplicableToAllStudents: Boolean? = null
    var isApplicableToAllCourses: Boolean? = null
    /**
     * Both limits are nullable ints, so a limit that was never set reads as null, not zero.
     */
    var totalLimit: Int? = null
    var userLimit: Int? = null
    var isVisible: Boolean? = null
}

/*
 * Carries a checkout's course and payment details: course ids and names, amount, coupon, delivery
 * address, installment and return URL, all optional.
 */
package co.valmera.app.data.model.dynamiccards.revampModels

/** The course a checkout deeplink is for (its paramFour JSON). */
class RecentCourseInfoCardModel(
    var courseName: String? = null,
    val courseList: ArrayList<Int>? = null,
    val currentAmount: Long? = null,
    val couponCode: String? = null,
    private val isCouponApplied: Boolean? = null,
    val deliveryAddressId: Int? = null,
    val returnUrl: String? = null,
    val installmentId: Int? = null,
    val courseStringArray: ArrayList<String>? = null
) {
    /**
     * Returns the private coupon flag, which is null when it was not given.
     */
    fun isCouponApplied(): Boolean? = isCouponApplied
}

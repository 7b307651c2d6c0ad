/*
 * Lists the coupon's type, its edit flag and each top-level field of the coupon JSON in
 * tvCouponDetails, one per line.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.gson.JsonParser

/** The course step of coupon creation, in its plainest form: shows the coupon it was handed and its type. */
class CouponCourseDetails : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_course_details)
        // A missing bundle parses as an empty object, so only the first two lines show.
        val coupon = JsonParser.parseString(intent.getStringExtra(CreateCoupon.PARAM_COUPON_BUNDLE) ?: "{}").asJsonObject
        // A missing type prints as "null", and the edit flag defaults to false. A field
        // {"code":"A1"} adds the line "code: A1".
        val lines = listOf(
            "${CreateCoupon.PARAM_COUPON_TYPE}: ${intent.getStringExtra(CreateCoupon.PARAM_COUPON_TYPE)}",
            "${CreateCoupon.PARAM_EDIT_COUPON}: ${intent.getBooleanExtra(CreateCoupon.PARAM_EDIT_COUPON, false)}"
        ) + coupon.entrySet().map { "${it.key}: ${it.value.asString}" }
        findViewById<TextView>(R.id.tvCouponDetails).text = lines.joinToString("\n")
    }
}

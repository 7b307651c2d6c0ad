// kotlinx.android.synthetic accessors for layout coupon_creation, written by hand in the form the plugin gave.
package kotlinx.android.synthetic.main.coupon_creation

import android.app.Activity
import co.valmera.app.R

/**
 * Each read looks the id up again in the Activity's content view, which must be the
 * coupon_creation layout. Keep the result in a local when a view is used repeatedly.
 */
val Activity.couponName: android.widget.EditText get() = findViewById(R.id.couponName)
val Activity.couponNameError: android.widget.TextView get() = findViewById(R.id.couponNameError)
val Activity.couponCode: android.widget.EditText get() = findViewById(R.id.couponCode)
val Activity.greenTick: android.widget.ImageView get() = findViewById(R.id.greenTick)
val Activity.couponCodeError: android.widget.TextView get() = findViewById(R.id.couponCodeError)
val Activity.ivCouponType: android.widget.ImageView get() = findViewById(R.id.ivCouponType)
/**
 * The public and private radios are separate lookups, so any single choice between them comes from
 * the layout's grouping.
 */
val Activity.publicCoupon: android.widget.RadioButton get() = findViewById(R.id.publicCoupon)
val Activity.privateCoupon: android.widget.RadioButton get() = findViewById(R.id.privateCoupon)
val Activity.ivCourseSelectionInfo: android.widget.ImageView get() = findViewById(R.id.ivCourseSelectionInfo)
val Activity.assignAll: android.widget.RadioButton get() = findViewById(R.id.assignAll)
val Activity.assignSpecific: android.widget.RadioButton get() = findViewById(R.id.assignSpecific)
val Activity.editCodeMaximum: android.widget.EditText get() = findViewById(R.id.editCodeMaximum)
/**
 * The unlimited checkbox and its label are distinct views with their own ids.
 */
val Activity.chk_coupon_unlimited: android.widget.CheckBox get() = findViewById(R.id.chk_coupon_unlimited)
val Activity.tv_chk_coupon_unlimited: android.widget.TextView get() = findViewById(R.id.tv_chk_coupon_unlimited)
val Activity.editCodeMaximumError: android.widget.TextView get() = findViewById(R.id.editCodeMaximumError)
val Activity.rl_usage_per_student_checkbox: android.widget.RelativeLayout get() = findViewById(R.id.rl_usage_per_student_checkbox)
val Activity.chk_per_student: android.widget.CheckBox get() = findViewById(R.id.chk_per_student)
val Activity.tv_chk_per_student: android.widget.TextView get() = findViewById(R.id.tv_chk_per_student)
val Activity.editStudentMaximum: android.widget.EditText get() = findViewById(R.id.editStudentMaximum)
val Activity.editStudentMaximumError: android.widget.TextView get() = findViewById(R.id.editStudentMaximumError)
/**
 * toggle is AppCompat's SwitchCompat, so the layout must use that class or the read throws
 * ClassCastException.
 */
val Activity.toggle: androidx.appcompat.widget.SwitchCompat get() = findViewById(R.id.toggle)
/**
 * The same name exists in coupon_create0step's package; a file importing both must choose one by
 * import or alias.
 */
val Activity.button: android.widget.Button get() = findViewById(R.id.button)

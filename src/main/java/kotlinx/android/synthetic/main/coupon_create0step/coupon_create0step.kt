// kotlinx.android.synthetic accessors for layout coupon_create0step, written by hand in the form the plugin gave.
package kotlinx.android.synthetic.main.coupon_create0step

import android.app.Activity
import co.valmera.app.R

/**
 * Each read searches the Activity's current content view again, so this layout must be the one set
 * on the Activity. Keep the result in a local when a view is used repeatedly. The name toolbar
 * also belongs to other synthetic packages, so the import decides which accessor is used.
 */
val Activity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
/**
 * Each declared type is a cast at the return: if the layout's view with this id is of another
 * class, the first read throws ClassCastException.
 */
val Activity.flatDiscount: android.widget.RadioButton get() = findViewById(R.id.flatDiscount)
val Activity.percentageDisc: android.widget.RadioButton get() = findViewById(R.id.percentageDisc)
val Activity.typeOfDiscount: android.widget.TextView get() = findViewById(R.id.typeOfDiscount)
val Activity.discountLL: android.widget.LinearLayout get() = findViewById(R.id.discountLL)
val Activity.discountAmountSymbol: android.widget.TextView get() = findViewById(R.id.discountAmountSymbol)
/**
 * The discount amount is a plain EditText, so nothing here restricts the text to numbers or checks
 * its range.
 */
val Activity.discountAmount: android.widget.EditText get() = findViewById(R.id.discountAmount)
val Activity.percentageiscountAmountSymbol: android.widget.TextView get() = findViewById(R.id.percentageiscountAmountSymbol)
val Activity.postfixCurrencySymbol: android.widget.TextView get() = findViewById(R.id.postfixCurrencySymbol)
val Activity.discountAmountError: android.widget.TextView get() = findViewById(R.id.discountAmountError)
val Activity.percent_layout: android.widget.LinearLayout get() = findViewById(R.id.percent_layout)
val Activity.maximumDiscountUptoSymbol: android.widget.TextView get() = findViewById(R.id.maximumDiscountUptoSymbol)
val Activity.maximumDiscountUpto: android.widget.EditText get() = findViewById(R.id.maximumDiscountUpto)
val Activity.maximumDiscountUptoError: android.widget.TextView get() = findViewById(R.id.maximumDiscountUptoError)
val Activity.minOrderValueSymbol: android.widget.TextView get() = findViewById(R.id.minOrderValueSymbol)
val Activity.minOrderValue: android.widget.EditText get() = findViewById(R.id.minOrderValue)
val Activity.ivMinimumOrderInfo: android.widget.ImageView get() = findViewById(R.id.ivMinimumOrderInfo)
val Activity.minOrderValueError: android.widget.TextView get() = findViewById(R.id.minOrderValueError)
/**
 * The start and end fields are EditTexts, so reading them gives whatever text the screen last
 * wrote, with no date format enforced here.
 */
val Activity.startDateTime: android.widget.EditText get() = findViewById(R.id.startDateTime)
val Activity.ivStartDateTimePicker: android.widget.ImageView get() = findViewById(R.id.ivStartDateTimePicker)
val Activity.startDateTimeError: android.widget.TextView get() = findViewById(R.id.startDateTimeError)
val Activity.endDateTime: android.widget.EditText get() = findViewById(R.id.endDateTime)
val Activity.ivEndDateTimePicker: android.widget.ImageView get() = findViewById(R.id.ivEndDateTimePicker)
val Activity.endDateTimeError: android.widget.TextView get() = findViewById(R.id.endDateTimeError)
/**
 * checkbox1 and tv_checkbox are separate views; any link between them lives in the layout or the
 * screen.
 */
val Activity.checkbox1: android.widget.CheckBox get() = findViewById(R.id.checkbox1)
val Activity.tv_checkbox: android.widget.TextView get() = findViewById(R.id.tv_checkbox)
/**
 * coupon_creation's package also declares an Activity.button accessor. A file that imports both
 * packages must pick one through an explicit import or an alias.
 */
val Activity.button: android.widget.Button get() = findViewById(R.id.button)

/*
 * Robolectric tests cover coupon creation, which runs over three screens. The first step sets the
 * discount type, amount, and start and end times; the second sets name, code, visibility and
 * limits; the last shows course details. Each step passes the coupon on as a JSON string under
 * PARAM_COUPON_BUNDLE, so tests take the intent a step started, parse that JSON, and build the
 * next step from the same intent. Date and time pickers are driven through the latest dialog after
 * idling the main looper, and toasts and started activities are read from Robolectric shadows.
 * backend() runs before each test, and CouponApi fields set in a test change what the backend
 * accepts.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.CouponApi
import co.valmera.app.R
import co.valmera.app.testing.backend
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.waitUntil
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.coupon_create0step.*
import kotlinx.android.synthetic.main.coupon_creation.couponCode
import kotlinx.android.synthetic.main.coupon_creation.couponCodeError
import kotlinx.android.synthetic.main.coupon_creation.couponName
import kotlinx.android.synthetic.main.coupon_creation.couponNameError
import kotlinx.android.synthetic.main.coupon_creation.assignAll
import kotlinx.android.synthetic.main.coupon_creation.assignSpecific
import kotlinx.android.synthetic.main.coupon_creation.chk_coupon_unlimited
import kotlinx.android.synthetic.main.coupon_creation.chk_per_student
import kotlinx.android.synthetic.main.coupon_creation.editCodeMaximum
import kotlinx.android.synthetic.main.coupon_creation.editStudentMaximum
import kotlinx.android.synthetic.main.coupon_creation.greenTick
import kotlinx.android.synthetic.main.coupon_creation.ivCouponType
import kotlinx.android.synthetic.main.coupon_creation.privateCoupon
import kotlinx.android.synthetic.main.coupon_creation.publicCoupon
import kotlinx.android.synthetic.main.coupon_creation.toggle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import kotlinx.android.synthetic.main.coupon_creation.button as submit

@RunWith(RobolectricTestRunner::class)
class CouponCreationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend()
    }

    /**
     * This runs work posted to the main looper, such as a dialog a click shows.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The intent's class is set to type, so a default intent or one a step started can build the
     * screen directly.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    private fun discountStep(intent: Intent = Intent()) = open(CouponCreateDiscountType::class.java, intent)

    /**
     * The default bundle stands in for a finished first step: a flat discount of 100.
     */
    private fun detailsStep(bundle: String = """{"discountType":"FLAT","amount":100.0}""") =
        open(CreateCoupon::class.java, Intent().putExtra(CreateCoupon.PARAM_COUPON_BUNDLE, bundle))

    /** Picks [day] and then [hour]:[minute] in the date and time pickers the click opened. */
    private fun pick(day: Calendar, hour: Int, minute: Int) {
        // The click posts the date picker, so the looper is idled before fetching it. Confirming
        // the date opens the time picker, which is fetched the same way.
        idle()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar and updateDate both use zero-based months, so the month passes through
        // unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * One day ahead of the current time, a start that is always in the future.
     */
    private fun tomorrow() = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }

    private fun started(activity: Activity): Intent {
        // The step may start the next screen only after async work. The wait uses peek, which
        // leaves the intent in place, and then takes it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * This throws if the extra is missing or is not a JSON object.
     */
    private fun json(intent: Intent): JsonObject =
        JsonParser.parseString(intent.getStringExtra(CreateCoupon.PARAM_COUPON_BUNDLE)).asJsonObject

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun flatLifetimeCouponGoesThroughBothStepsToCourseDetails() {
        val step1 = discountStep()
        step1.flatDiscount.performClick()
        step1.discountAmount.setText("100")
        // A flat discount shows the currency symbol before the amount; ₹ is expected when no
        // currency prefs are set.
        assertEquals("₹", step1.discountAmountSymbol.text.toString())
        assertEquals(View.VISIBLE, step1.discountAmountSymbol.visibility)
        step1.startDateTime.performClick()
        val day = tomorrow()
        pick(day, 10, 0)
        // The checkbox makes the coupon lifetime: the field shows Unlimited and the JSON stores
        // endDateTime as "-1".
        step1.tv_checkbox.performClick()
        assertEquals("Unlimited", step1.endDateTime.text.toString())
        step1.button.performClick()

        val toDetails = started(step1)
        assertEquals(CreateCoupon::class.java.name, toDetails.component!!.className)
        val step2 = open(CreateCoupon::class.java, toDetails)
        step2.couponName.setText("Diwali offer")
        step2.couponCode.setText("DIWALI25")
        // The code is checked with the backend as it is typed; the green tick marks it as
        // available.
        waitUntil { step2.greenTick.visibility == View.VISIBLE }
        step2.publicCoupon.performClick()
        step2.assignAll.performClick()
        step2.editCodeMaximum.setText("100")
        step2.editStudentMaximum.setText("1")
        step2.submit.performClick()

        val toCourses = started(step2)
        assertEquals(CouponCourseDetails::class.java.name, toCourses.component!!.className)
        // A public coupon for all students and all courses is sent on as
        // PUBLIC_STUDENT_ALL_COURSES.
        assertEquals(CreateCoupon.PUBLIC_STUDENT_ALL_COURSES, toCourses.getStringExtra(CreateCoupon.PARAM_COUPON_TYPE))
        val coupon = json(toCourses)
        // day kept the time of day it was created with, so hour and minute are set to the picked
        // 10:00. Dividing both sides by 60000 compares whole minutes and ignores the leftover
        // seconds.
        val start = day.apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }.timeInMillis
        assertEquals(start / 60000, coupon["startDateTime"].asString.toLong() / 60000)
        // The start is removed so the rest can be compared exactly, as one JSON object with every
        // field.
        coupon.remove("startDateTime")
        assertEquals(JsonParser.parseString("""{"discountType":"FLAT","creditMode":"DISCOUNT","amount":100.0,
            "endDateTime":"-1","minimumCartValueAllowed":1.0,"isActive":true,"name":"Diwali offer","code":"DIWALI25",
            "couponType":"PUBLIC","isApplicableToAllStudents":true,"isApplicableToAllCourses":true,"totalLimit":100,
            "userLimit":1,"isVisible":true}"""), coupon)
        // The course screen lists the coupon fields as "key: value" lines in this order.
        val shown = screenLines(open(CouponCourseDetails::class.java, toCourses)).joinToString("\n")
        assertTrue(shown, shown.contains("name: Diwali offer\ncode: DIWALI25\ncouponType: PUBLIC"))
        assertTrue(shown, shown.contains("totalLimit: 100\nuserLimit: 1"))
    }

    @Test
    fun codeTheBackendHoldsIsNotAvailable() {
        val step2 = detailsStep()
        // Typed in lower case, the code is still reported as taken, with the tick hidden.
        step2.couponCode.setText("welcome50")
        waitUntil { step2.couponCodeError.text.toString() == app.getString(R.string.coupon_code_not_available) }
        assertEquals(View.VISIBLE, step2.couponCodeError.visibility)
        assertEquals(View.GONE, step2.greenTick.visibility)
        // editing the other fields leaves the taken code unsubmittable
        step2.couponName.setText("Welcome back")
        step2.editCodeMaximum.setText("100")
        assertFalse(step2.submit.isEnabled)
        step2.couponCode.setText("FRESH10")
        waitUntil { step2.greenTick.visibility == View.VISIBLE }
        assertEquals(View.GONE, step2.couponCodeError.visibility)
        assertTrue(step2.submit.isEnabled)
    }

    @Test
    fun percentageIsValidatedByTheBackend() {
        // This sets the backend's percentage limit, so 45 below is refused and 25 is accepted.
        CouponApi.maxPercentage = 30
        val step1 = discountStep()
        step1.startDateTime.performClick()
        pick(tomorrow(), 10, 0)
        // switching the type sets the start back to now, in the field and in the coupon
        step1.percentageDisc.performClick()
        step1.discountAmount.setText("45")
        step1.checkbox1.performClick()
        step1.button.performClick()
        // The step asks the backend to validate, and stays on screen when the backend refuses.
        waitUntil { toast() == app.getString(R.string.invalid_percent_amount) }
        assertNull(shadowOf(step1).nextStartedActivity)
        step1.discountAmount.setText("25")
        step1.maximumDiscountUpto.setText("300")
        step1.button.performClick()
        val coupon = json(started(step1))
        assertEquals("PERCENTAGE", coupon["discountType"].asString)
        assertEquals(25f, coupon["amount"].asFloat)
        assertEquals(300f, coupon["maxAmount"].asFloat)
        // The start lies within two minutes of now because switching the type reset it from
        // tomorrow.
        assertTrue(Math.abs(coupon["startDateTime"].asString.toLong() - System.currentTimeMillis()) < 120000)
    }

    @Test
    fun endBeforeStartIsRefused() {
        val step1 = discountStep()
        step1.discountAmount.setText("100")
        step1.startDateTime.performClick()
        pick(tomorrow(), 10, 0)
        step1.endDateTime.performClick()
        idle()
        // The end picker's date dialog carries the end date title.
        assertEquals(app.getString(R.string.end_date), shadowOf(ShadowDialog.getLatestDialog()).title.toString())
        // 9:00 tomorrow is an hour before the 10:00 start, so the end is refused with a toast.
        pick(tomorrow(), 9, 0)
        assertEquals(app.getString(R.string.end_time_should_after_start), toast())
        // a new picker asks again
        val again = ShadowDialog.getLatestDialog() as TimePickerDialog
        // 11:00 is after the 10:00 start, so this end is kept.
        again.updateTime(11, 0)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // a start moved past the end is refused on save
        step1.startDateTime.performClick()
        // A 12:00 start lies past the 11:00 end. The pick itself is accepted, and the save is what
        // refuses it.
        pick(tomorrow(), 12, 0)
        step1.button.performClick()
        assertEquals(app.getString(R.string.end_time_should_be_after_start_time), toast())
        assertNull(shadowOf(step1).nextStartedActivity)
    }

    @Test
    fun editingFetchesTheCouponAndLocksWhatCannotChange() {
        // Edit mode fetches the coupon by its code, and the fields fill only once the answer
        // arrives.
        val step1 = discountStep(Intent().putExtra("PARAM_EDIT_COUPON", true).putExtra("PARAM_COUPON_CODE", "WELCOME50"))
        waitUntil { step1.discountAmount.text.toString() == "50" }
        assertEquals("Edit coupon code", step1.supportActionBar!!.title)
        assertTrue(step1.percentageDisc.isChecked)
        // Type and amount cannot change when editing, so all three controls are disabled.
        assertFalse(step1.percentageDisc.isEnabled || step1.flatDiscount.isEnabled || step1.discountAmount.isEnabled)
        assertEquals("500", step1.maximumDiscountUpto.text.toString())
        assertEquals("200", step1.minOrderValue.text.toString())
        assertEquals("Unlimited", step1.endDateTime.text.toString())
        step1.button.performClick()

        val step2 = open(CreateCoupon::class.java, started(step1))
        assertEquals("Welcome offer", step2.couponName.text.toString())
        assertEquals("WELCOME50", step2.couponCode.text.toString())
        // Code and visibility are locked too, and the tick shows because the code is the coupon's
        // own.
        assertFalse(step2.couponCode.isEnabled || step2.privateCoupon.isEnabled || step2.publicCoupon.isEnabled)
        assertEquals(View.VISIBLE, step2.greenTick.visibility)
        assertTrue(step2.privateCoupon.isChecked && step2.assignSpecific.isChecked && step2.chk_coupon_unlimited.isChecked)
        assertEquals("2", step2.editStudentMaximum.text.toString())
        assertFalse(step2.toggle.isChecked)
        step2.submit.performClick()
        val toCourses = started(step2)
        assertEquals(CreateCoupon.PRIVATE_STUDENT_SPECIFIC_COURSES, toCourses.getStringExtra(CreateCoupon.PARAM_COUPON_TYPE))
        assertTrue(toCourses.getBooleanExtra(CreateCoupon.PARAM_EDIT_COUPON, false))
        // With the unlimited box checked, the total limit is sent as -1.
        assertEquals(-1, json(toCourses)["totalLimit"].asInt)
    }

    @Test
    fun backAtTaskRootOpensLoginLanding() {
        val root = discountStep()
        // When the step is the task root, back opens the login landing and finishes; otherwise it
        // only finishes.
        shadowOf(root).setIsTaskRoot(true)
        root.onBackPressed()
        assertEquals("co.valmera.app.ui.common.loginV2.LoginLandingActivity", shadowOf(root).nextStartedActivity.component!!.className)
        assertTrue(root.isFinishing)
        val inner = discountStep()
        shadowOf(inner).setIsTaskRoot(false)
        inner.onBackPressed()
        assertNull(shadowOf(inner).nextStartedActivity)
        assertTrue(inner.isFinishing)
    }

    @Test
    fun incompleteFormsShowTheirErrors() {
        val step1 = discountStep()
        step1.button.performClick()
        // An empty submit marks each missing field, shows one toast and starts nothing.
        assertEquals(app.getString(R.string.field_required), step1.discountAmountError.text.toString())
        assertEquals(View.VISIBLE, step1.endDateTimeError.visibility)
        assertEquals(app.getString(R.string.enter_all_compulsory_fields), toast())
        step1.startDateTime.performClick()
        // Midnight today is already past, so this start is refused.
        pick(Calendar.getInstance(), 0, 0)
        assertEquals(app.getString(R.string.start_date_shoule_be_after_current_time), toast())
        assertNull(shadowOf(step1).nextStartedActivity)

        // unlimited uses per student with a short name: errors, no crash
        val step2 = detailsStep()
        step2.chk_coupon_unlimited.performClick()
        step2.chk_per_student.performClick()
        step2.couponName.setText("Di")
        step2.submit.performClick()
        assertEquals(app.getString(R.string.offer_name_atleast_3_char), step2.couponNameError.text.toString())
        assertEquals(app.getString(R.string.enter_all_compulsory_fields), toast())

        // total below per student
        val limits = detailsStep()
        limits.couponName.setText("Diwali offer")
        limits.couponCode.setText("FRESH10")
        limits.editCodeMaximum.setText("5")
        // A total of 5 is below the 10 allowed per student, so submit is refused.
        limits.editStudentMaximum.setText("10")
        limits.submit.performClick()
        assertEquals(app.getString(R.string.number_of_times_code_not_greater_than_usage), toast())
        assertNull(shadowOf(limits).nextStartedActivity)
    }

    @Test
    fun currencyAndInfoSheets() {
        // These prefs are written before the step opens, so it reads them at launch and shows "$"
        // after the amount instead of before it.
        app.getSharedPreferences("valmera_prefs", 0).edit().putBoolean("postfix_currency", true).putString("currency_symbol", "$").commit()
        val step1 = discountStep()
        step1.discountAmount.setText("100")
        assertEquals(View.VISIBLE, step1.postfixCurrencySymbol.visibility)
        assertEquals(View.GONE, step1.discountAmountSymbol.visibility)
        assertEquals("$", step1.postfixCurrencySymbol.text.toString())

        val step2 = detailsStep()
        // The info icon opens a sheet explaining the coupon type, and its Done button closes it.
        step2.ivCouponType.performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals(app.getString(R.string.public_coupon_available_for_all_students),
            sheet.findViewById<TextView>(R.id.tvHeading).text.toString())
        sheet.findViewById<View>(R.id.tvDone).performClick()
        idle()
        assertFalse(sheet.isShowing)
    }
}

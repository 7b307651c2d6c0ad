/*
 * Runs the first step of creating or editing a tutor's coupon: it collects the discount kind (flat
 * or percentage), the amount, an optional maximum, the start and end date-times and the minimum
 * cart value. Each text change re-runs validateForm, which stores the form state in discountType
 * and greys or colours the submit button. On submit, a flat coupon goes straight to CreateCoupon.
 * A percentage coupon first waits for the presenter to answer through onDiscountValidated. The
 * date and time pickers write startCalendar, startTimeMillis and endTimeMillis, and
 * buildCouponModel reads them. In edit mode the presenter fetches the coupon, and onCouponFetched
 * fills and locks the fields.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.shared.core.ui.common.helpers.CurrencyHelper
import app.shared.core.ui.common.helpers.pickers.DatePickerDialogFragment
import app.shared.core.ui.common.helpers.pickers.TimePickerDialogFragment
import app.shared.core.ui.tutor.coupon.create.CouponCreatePresenter
import app.shared.core.ui.tutor.coupon.create.CouponCreateView
import app.base.core.utils.DateUtils
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.coupon_create0step.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt

/**
 * Implementing CouponCreateView is what lets the presenter call back into onCouponFetched and
 * onDiscountValidated.
 */
class CouponCreateDiscountType : BaseActivity(), CouponCreateView {

    //CREATING A COUPON OBJECT
    var couponCreateModel: CouponCreateModel? = null

    //DATE PICKER
    @Inject
    lateinit var datePickerDialogFragment: DatePickerDialogFragment

    //REPRESENTS START DATE AND END DATE STRING
    var startDateString: String? = null

    var endDateString: String? = null

    //REPRESENTS THE DATE FORMAT FOR THIS APP
    var dateFormat: SimpleDateFormat? = null

    //FLAG TO MANAGE THE DATES INPUTS, FOR DIFFERENCIATING BETWEEN START & END DATES
    var isStartDatePicked = false

    //REPRESENTS THE ACUTAL MILLIS, FOR START AND END DATES,
    //TO BE INCLUDED IN THE COUPON OBJECT
    var startTimeMillis: Long = 0
    /**
     * Zero stands for no end date: the unlimited checkbox resets it to 0, and buildCouponModel
     * then sends "-1" instead of a time.
     */
    var endTimeMillis: Long = 0

    //BOTTOM SHEET TO REPRESENT MINIMUM CART VALUE INFO
    var bottomSheetDialog: BottomSheetDialog? = null

    // FORM STATE: 1 WHEN INCOMPLETE OR INVALID, 2 WHEN READY TO SUBMIT
    var discountType: Int = 0

    //CurrentCalendar instance
    var startCalendar: Calendar = Calendar.getInstance()

    //Gson instance
    val gson: Gson = Gson()

    //Response coupon model when coming from edit mode
    var couponListModel: CouponListModel? = null

    //Flag to manage if activity is in edit mode or not
    var isEditMode = false

    /**
     * Kept in a field so populateCouponData can detach it, tick the box in code and attach it
     * again, without the toast and text reset this listener performs.
     */
    var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * Defaults to true and is copied from the fetched coupon in edit mode; buildCouponModel writes
     * it into every model it builds.
     */
    private var isActive = true

    /**
     * Attached in injectDependencies, which onCreate calls before the first presenter use.
     */
    @Inject
    lateinit var presenter: CouponCreatePresenter<CouponCreateView>

    /**
     * Decides whether the flat amount shows its currency symbol after the number
     * (postfixCurrencySymbol) or before it (discountAmountSymbol).
     */
    private var isPostfixCurrency = false

    companion object {}

    override fun onBackPressed() {
        // When no other activity sits below this one in its task, back opens LoginLandingActivity
        // and finishes this screen instead of only closing it.
        if (isTaskRoot) {
            this.startActivity(Intent(this,LoginLandingActivity::class.java))
            finish()

        }else{
            super.onBackPressed()
        }
    }

    /**
     * The order matters here: views must be inflated before anything touches them, and injection
     * must happen before the presenter is used for fetching or the currency setting.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_create0step)
        injectDependencies()
        setupToolbar()
        // With this flag false, the screen stays in create mode and no fetch happens.
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)

        if (isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            // The fetch result arrives later in onCouponFetched; a missing code is sent as an
            // empty string.
            presenter.fetchCouponDetails(intent.getStringExtra("PARAM_COUPON_CODE") ?: "")
        }

        isPostfixCurrency = CurrencyHelper.isPostfixCurrencyShown(presenter.getDataManager().hasPostfixCurrency())

        initBottomSheet()
        initDateFormat()
        initDateListeners()

        //ADDING TEXT WATCHERS TO ALL INPUT FIELDS
        discountAmount.addTextChangedListener(textWatcher)
        maximumDiscountUpto.addTextChangedListener(textWatcher)
        startDateTime.addTextChangedListener(textWatcher)
        endDateTime.addTextChangedListener(textWatcher)
        minOrderValue.addTextChangedListener(textWatcher)
        // The watchers only react to later edits, so this call sets discountType and the button
        // look for the text already in place, such as the default start time.
        validateForm()
        //SAVE CLICK, ON CHECK BOX, FORM VALIDATION
        percent_layout.visibility = View.GONE
        // The screen starts with the flat-amount setup: the percent area is hidden and the amount
        // allows up to 9 characters.
        setAmountLengthFilter(true)
        flatDiscount.setOnClickListener {

            setFlatDiscountUi()
        }

        percentageDisc.setOnClickListener {

            setPercentageDiscountUi()
        }

        ivMinimumOrderInfo.setOnClickListener {
            bottomSheetDialog?.show()
        }

        //DISCOUNT LINEAR LAYOUT
        discountLL.setOnClickListener {
            // Tapping anywhere on the discount row moves focus to the amount field and asks the
            // system to show the keyboard for it.
            discountAmount.requestFocus()
            val inputMethodManager: InputMethodManager =
                    this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(discountAmount, InputMethodManager.SHOW_IMPLICIT)
        }

        // When ticked, the end is unlimited: the end picker icon is disabled and the field gets
        // the "unlimited" text, which counts as filled for validation, while endTimeMillis 0 later
        // becomes "-1". Unticking empties the field, so validateForm greys the button until a new
        // end is picked.
        checkedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                ivEndDateTimePicker.isEnabled = false
                endDateTime.setText(getString(R.string.unlimited))
                Toast.makeText(this, getString(R.string.validity_set_lifetime), Toast.LENGTH_SHORT).show()
                endTimeMillis = 0
            } else {
                ivEndDateTimePicker.isEnabled = true
                endDateTime.setText("")
            }
            endDateTimeError.visibility = View.GONE
        }

        checkbox1.setOnCheckedChangeListener(checkedChangeListener)

        tv_checkbox.setOnClickListener {
            // Toggling the box from its label fires the same checked-change listener.
            checkbox1.isChecked = !checkbox1.isChecked
        }

        // With form state 1, the handler only shows the field errors and a toast. With form state
        // 2, it checks that the end comes after the start and then goes on, directly for flat and
        // through the presenter for percentage.
        button.setOnClickListener {
            var validate = true
            if (discountType == 1) {

                //DISCOUNT AMOUNT ERROR
                if (discountAmount.text.toString().trim().isEmpty()) {
                    discountAmountError.visibility = View.VISIBLE
                    discountAmountError.text = getString(R.string.field_required)
                } else if (discountAmount.text.toString().trim().length > 0 && discountAmount.text.toString().toInt() == 0) {
                    discountAmountError.visibility = View.VISIBLE
                    discountAmountError.text = getString(R.string.discount_should_greater_than_0)
                } else {
                    discountAmountError.visibility = View.GONE
                }

                //MAXIMUM DISCOUNT ERROR
                if (!maximumDiscountUpto.text.toString().trim().isEmpty() && maximumDiscountUpto.text.toString().toInt() == 0) {
                    maximumDiscountUptoError.visibility = View.VISIBLE
                    maximumDiscountUptoError.text = getString(R.string.max_discount_should_greater_than_0)
                } else {
                    maximumDiscountUptoError.visibility = View.GONE
                }

                //START DATE ERROR
                if (startDateTime.text.toString().trim().isEmpty()) {
                    startDateTimeError.visibility = View.VISIBLE
                } else {
                    startDateTimeError.visibility = View.GONE
                }

                //END DATE ERROR
                if (endDateTime.text.toString().trim().isEmpty()) {
                    endDateTimeError.visibility = View.VISIBLE
                } else {
                    endDateTimeError.visibility = View.GONE
                }

                // MIN CART VALUE
                if (!minOrderValue.text.toString().trim().isEmpty() && minOrderValue.text.toString().toInt() == 0) {
                    minOrderValueError.visibility = View.VISIBLE
                    minOrderValueError.text = getString(R.string.minimum_order_should_be_greater_0)
                } else {
                    minOrderValueError.visibility = View.GONE
                }
                // The toast is shown whenever the state is 1, even if every individual error line
                // ends up hidden.
                showToast(getString(R.string.enter_all_compulsory_fields))
            } else {
                // An unlimited end skips the comparison, because endTimeMillis is 0 then.
                // Otherwise an end equal to the start, for example both at the same minute, is
                // rejected as well.
                if (!(endDateTime.text.toString().equals(getString(R.string.unlimited), true))) {
                    if (endTimeMillis <= startTimeMillis) {
                        showError(getString(R.string.end_time_should_be_after_start_time))
                        validate = false
                    }
                }

                if (validate) {
                    //                        REMOVE ALL THE ERRORS FROM UI
                    discountAmountError.visibility = View.GONE
                    maximumDiscountUptoError.visibility = View.GONE
                    startDateTimeError.visibility = View.GONE
                    endDateTimeError.visibility = View.GONE
                    minOrderValueError.visibility = View.GONE
                    if (flatDiscount.isChecked) {
                        openCreateCoupon()
                    } else {
                        // This parses the entered percentage, and the result comes back in
                        // onDiscountValidated, which opens the next step only if the value is
                        // accepted.
                        presenter.validatePercentageAmount(discountAmount.text.toString().toInt())
                    }
                }
            }
        }
    }

    //Method to disable view
    fun disableView(view: View) {
        // All four flags are cleared so the view can neither be edited, focused nor tapped.
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    //Method to populate data in fields
    fun populateCouponData(coupon: CouponListModel) {
        // Stored so openCreateCoupon can pass the original coupon along in edit mode.
        this.couponListModel = coupon

        // The set-UI methods reset the amount, maximum, end, minimum and start fields, so they
        // must run before the values below are filled in. A discount type other than these two
        // strings leaves the layout as it was.
        when (coupon.discountType) {
            "PERCENTAGE" -> {
                percentageDisc.isChecked = true
                setPercentageDiscountUi()
            }
            "FLAT" -> {
                flatDiscount.isChecked = true
                setFlatDiscountUi()
            }
        }

        // Neither the discount kind nor the amount can be changed in edit mode.
        disableView(percentageDisc)
        disableView(flatDiscount)

        // A missing flag is treated as active.
        this.isActive = coupon.active ?: true

        coupon.amount?.let {
            val amount = it.toFloat()
            // The amount is shown rounded to a whole number, so 12.6 is displayed as 13.
            discountAmount.setText(amount.roundToInt().toString())
            disableView(discountAmount)

            if (flatDiscount.isChecked) {
                // Greys the symbol next to the locked amount, picking the currency or percent
                // symbol by the kind that was ticked above.
                ViewUtils.setTextColors(discountAmountSymbol, "#9e9e9e", "#9e9e9e")
            } else {
                ViewUtils.setTextColors(percentageiscountAmountSymbol, "#9e9e9e", "#9e9e9e")
            }
        }

        // A missing start falls back to 0 milliseconds.
        val startTime = (coupon.startDateTime?.toLong() ?: 0L)
        val startTimeCalendar = Calendar.getInstance()
        startTimeCalendar.timeInMillis = startTime
        startDateTime.setText(DateUtils.formatDateTime(startTimeCalendar.time.time))

        val endTime = (coupon.endDateTime?.toLong() ?: 0L)
        Log.d("endTime", "check : ${endTime}")
        // -1 is the stored marker for no end, the same value buildCouponModel sends. The listener
        // is detached so that ticking the box here does not show the toast, and the text is set
        // directly instead.
        if (endTime == -1L) {
            checkbox1.setOnCheckedChangeListener(null)
            checkbox1.isChecked = true
            endDateTime.setText(getString(R.string.unlimited))
            checkbox1.setOnCheckedChangeListener(checkedChangeListener)
            endTimeMillis = 0
        } else {
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            endDateTime.setText(DateUtils.formatDateTime(endTimeCalendar.time.time))
            // Keeps the stored end so the submit check and buildCouponModel see it without
            // reopening the picker.
            endTimeMillis = endTimeCalendar.timeInMillis
        }

        coupon.minimumCartValueAllowed?.let {
            val minCartValue = it.toFloat()
            minOrderValue.setText(minCartValue.roundToInt().toString())
            // Places the cursor after the filled-in value.
            minOrderValue.setSelection(minOrderValue.text.toString().length)
        }

        coupon.maxAmount?.let {
            val maxAmount = it.toFloat()
            // A maximum of -1 means no cap, so the field stays blank; buildCouponModel turns a
            // blank maximum back into -1.
            if (maxAmount.roundToInt() == -1) {
                maximumDiscountUpto.setText("")
            } else {
                maximumDiscountUpto.setText(maxAmount.roundToInt().toString())
                maximumDiscountUpto.setSelection(maximumDiscountUpto.text.toString().length)
            }
        }

        // The pickers read these two: the start picker opens at startCalendar in edit mode, and
        // the end picker uses startTimeMillis as its earliest date.
        startTimeMillis = startTimeCalendar.timeInMillis

        startCalendar = startTimeCalendar
    }

    /**
     * Switching to flat resets the whole form. Unticking the unlimited box fires its listener when
     * it was ticked, and each text change goes through the watcher, so validateForm runs again.
     */
    fun setFlatDiscountUi() {
        setAmountLengthFilter(true)
        typeOfDiscount.text = getString(R.string.flat_discount_amount)
        percent_layout.visibility = View.GONE
        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_amount)
        discountAmountError.visibility = View.GONE
        maximumDiscountUpto.text.clear()
        maximumDiscountUptoError.visibility = View.GONE
        endDateTime.text.clear()
        checkbox1.isChecked = false
        endDateTimeError.visibility = View.GONE
        // The minimum cart value is reset to 1, with the cursor placed after it.
        minOrderValue.setText("1")
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        minOrderValueError.visibility = View.GONE
        startDateTime.setText(DateUtils.formatDateTime(Calendar.getInstance().time.time))
        // The start goes back to now with the text, so the coupon starts when the field says.
        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis
    }

    /**
     * Performs the same reset as the flat version, but it shows the percent area and limits the
     * amount to two characters.
     */
    fun setPercentageDiscountUi() {
        setAmountLengthFilter(false)
        percent_layout.visibility = View.VISIBLE
        typeOfDiscount.text = getString(R.string.discount_percent)
        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_percent)
        discountAmountError.visibility = View.GONE
        maximumDiscountUpto.text.clear()
        maximumDiscountUptoError.visibility = View.GONE
        endDateTime.text.clear()
        checkbox1.isChecked = false
        endDateTimeError.visibility = View.GONE
        minOrderValue.setText("1")
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        minOrderValueError.visibility = View.GONE
        startDateTime.setText(DateUtils.formatDateTime(Calendar.getInstance().time.time))
        // The start goes back to now with the text, so the coupon starts when the field says.
        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis
    }

    /**
     * The new model travels as JSON under PARAM_COUPON_BUNDLE. In edit mode the fetched coupon is
     * also sent as JSON under PARAM_COUPON_CODE.
     */
    fun openCreateCoupon() {
        var intent = Intent(this, CreateCoupon::class.java)
        val couponCode = buildCouponModel()
        intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponCode))
        intent.putExtra("PARAM_EDIT_COUPON", isEditMode)

        if (isEditMode) {
            intent.putExtra("PARAM_COUPON_CODE", gson.toJson(couponListModel))
        }

        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar arrow goes through onBackPressed, so the task-root case applies to it
            // too.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCouponFetched(response: CouponBaseModel?) {
        // A null at any step of response, data or coupon shows the generic error toast instead of
        // filling the form.
        response?.data?.coupon?.let {
            populateCouponData(it)
        } ?: showToast(R.string.something_went_wrong)
    }

    override fun onDiscountValidated(isMaxPercentageValid: Boolean?) {
        // A null answer shows the generic toast, and false shows the invalid-percent error without
        // leaving the screen.
        isMaxPercentageValid?.let {
            if (it) {
                openCreateCoupon()
            } else
                showError(getString(R.string.invalid_percent_amount))
        } ?: showToast(R.string.something_went_wrong)
    }

    //BOTTOM SHEET WITH MINIMUM CART VALUE INFO
    fun initBottomSheet() {
        // The sheet is built once here and shown by the info icon; its apply button only dismisses
        // it.
        bottomSheetDialog = BottomSheetDialog(this)
        val bottomSheetView: View = layoutInflater.inflate(R.layout.coupon_bottom_create0, null)
        bottomSheetView.findViewById<Button>(R.id.tv_apply).setOnClickListener {
            bottomSheetDialog?.dismiss()
        }

        bottomSheetDialog?.setContentView(bottomSheetView)

    }

    /**
     * One watcher instance serves all five fields. After each change it re-runs validateForm, and
     * while the text changes it toggles the symbols and error lines next to the field that
     * changed.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            validateForm()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Both currency symbol views are refreshed on every change to any watched field.
            discountAmountSymbol.setText(presenter.getDataManager().getCurrencySymbol())
            postfixCurrencySymbol.setText(presenter.getDataManager().getCurrencySymbol())
            //SHOWING/REMOVING CURRENCY OR PERCENT SYMBOL FOR DISCOUNT AMOUNT
            if (discountAmount.text.hashCode() == s.hashCode()) {
                // There are three cases. Non-blank flat shows the currency symbol before or after
                // the number, non-blank percentage shows the percent sign, and blank text hides
                // every symbol and restores the hint for the current kind.
                if (!s.isBlank() && flatDiscount.isChecked) {
                    discountAmount.hint = ""
                    if (isPostfixCurrency) {
                        postfixCurrencySymbol.visibility = View.VISIBLE
                    } else {
                        discountAmountSymbol.visibility = View.VISIBLE
                    }
                    percentageiscountAmountSymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                } else if (!s.isBlank() && percentageDisc.isChecked) {
                    discountAmount.hint = ""
                    percentageiscountAmountSymbol.visibility = View.VISIBLE
                    discountAmountSymbol.visibility = View.GONE
                    postfixCurrencySymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                } else {
                    if (flatDiscount.isChecked) {
                        discountAmount.hint = getString(R.string.enter_discount_amount)
                    } else {
                        discountAmount.hint = getString(R.string.enter_percent_discount_amount)
                    }
                    percentageiscountAmountSymbol.visibility = View.GONE
                    discountAmountSymbol.visibility = View.GONE
                    postfixCurrencySymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE

                }

            } else if (maximumDiscountUpto.text.hashCode() == s.hashCode()) {
                //SHOWING/REMOVING CURRENCY SYMBOL FOR MAXIMUM DISCOUNT
                if (!s.isBlank()) {
                    maximumDiscountUptoSymbol.setText(presenter.getDataManager().getCurrencySymbol())
                    maximumDiscountUptoSymbol.visibility = View.VISIBLE
                    maximumDiscountUptoError.visibility = View.GONE
                } else {
                    maximumDiscountUptoSymbol.visibility = View.GONE
                    maximumDiscountUptoError.visibility = View.GONE

                }

            } else if (minOrderValue.text.hashCode() == s.hashCode()) {
                //SHOWING/REMOVING CURRENCY SYMBOL FOR MIN. CART VALUE
                if (!s.isBlank()) {
                    minOrderValueSymbol.setText(presenter.getDataManager().getCurrencySymbol())
                    minOrderValueSymbol.visibility = View.VISIBLE
                    minOrderValueError.visibility = View.GONE
                } else {
                    minOrderValueSymbol.visibility = View.GONE
                    minOrderValueError.visibility = View.GONE
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }
    }

    fun injectDependencies() {
        // The presenter must be attached before onCreate fetches the coupon or reads the currency
        // settings.
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Edit mode later replaces this title.
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    /**
     * Reuses the injected picker. In create mode it opens at today with today as the earliest day.
     * In edit mode it opens at startCalendar and uses it as the earliest day, so the start cannot
     * move before the stored one.
     */
    fun showStartDatePicker() {
        datePickerDialogFragment.setTitle(getString(R.string.start_date))
        var dateToBeSet = Calendar.getInstance()

        if (isEditMode) {
            dateToBeSet = startCalendar
        }

        // This calendar starts at the current time. After a date is picked it carries that date
        // into showTimePicker, with the current hour and minute as the time picker's starting
        // value.
        val calendar = Calendar.getInstance()
        datePickerDialogFragment.setDate(dateToBeSet.get(Calendar.YEAR), dateToBeSet.get(Calendar.MONTH), dateToBeSet.get(Calendar.DAY_OF_MONTH))
        datePickerDialogFragment.setMinDate(dateToBeSet.timeInMillis)
        datePickerDialogFragment.setOnDateSetListener { year, month, day ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            startDateString = dateFormat?.format(calendar.time)
            showTimePicker(true, calendar)
        }

        datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    /**
     * A new picker is shown each time. It opens on the start's day, and earlier days are disabled
     * through startTimeMillis.
     */
    fun showEndDatePicker() {
        val cal = Calendar.getInstance()
        // A separate picker instance is shown for the end date
        val endDatePickerDialogFragment = DatePickerDialogFragment()
        endDatePickerDialogFragment.setTitle(getString(R.string.end_date))
        endDatePickerDialogFragment.setDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH))
        endDatePickerDialogFragment.setMinDate(startTimeMillis)
        endDatePickerDialogFragment.setOnDateSetListener { year, month, day ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)
            endDateString = dateFormat?.format(cal.time)
            // The picked day goes to showTimePicker, which sets endTimeMillis only after the time
            // passes its check.
            showTimePicker(false, cal)
        }
        endDatePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    fun initDateFormat() {
        // The pattern comes from DateUtils.DATE_FORMAT in the device's default locale.
        dateFormat = SimpleDateFormat(DateUtils.DATE_FORMAT, Locale.getDefault())
    }

    /**
     * The start defaults to now. The end field and its icon open the end picker only while the
     * unlimited box is unticked.
     */
    fun initDateListeners() {
        //SETTING UP THE DEFAULT DATE ON THE START DATE FIELD
        startDateTime.setText(DateUtils.formatDateTime(Calendar.getInstance().time.time))
        // The current time is read again here, so the stored start can be a few milliseconds after
        // the time shown.
        startTimeMillis = System.currentTimeMillis()

        //SETTING CLICK LISTENERS ON THE DATE VIEWS
        endDateTime.setOnClickListener {
            if (!checkbox1.isChecked) {
                showEndDatePicker()
            }
        }

        ivEndDateTimePicker.setOnClickListener {
            if (!checkbox1.isChecked) {
                showEndDatePicker()
            }
        }

        startDateTime.setOnClickListener {
            isStartDatePicked = true
            showStartDatePicker()
        }

        ivStartDateTimePicker.setOnClickListener {
            isStartDatePicked = true
            showStartDatePicker()
        }
    }

    /**
     * Sets discountType to 1 and greys the button at the first failing check, or sets it to 2 and
     * enables the button when all pass. It never disables the button, so the click handler uses
     * state 1 to show the errors. For example, flat with amount "50", a start, an unlimited end
     * and minimum "0" stops at the minimum check with state 1.
     */
    fun validateForm() {
        if (flatDiscount.isChecked) {
            if (discountAmount.text.toString().trim().isEmpty()
                    || startDateTime.text.toString().trim().isEmpty()
                    || endDateTime.text.toString().trim().isEmpty()
                    || (discountAmount.text.toString().trim().length > 0
                            && discountAmount.text.toString().trim().toInt() == 0)) {
                discountType = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)

                return
            }
            if (!minOrderValue.text.toString().trim().isEmpty()
                    && minOrderValue.text.toString().trim().toInt() == 0) {
                discountType = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }
        if (percentageDisc.isChecked) {
            // For a percentage coupon, an empty or zero amount fails first; then a zero maximum or
            // an empty start or end fails.
            if (discountAmount.text.toString().trim().isEmpty()
                    || (discountAmount.text.toString().trim().length > 0
                            && discountAmount.text.toString().trim().toInt() == 0)) {
                discountType = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
            if ((!maximumDiscountUpto.text.toString().trim().isEmpty()
                            && maximumDiscountUpto.text.toString().trim().toInt() == 0)
                    || startDateTime.text.toString().trim().isEmpty()
                    || endDateTime.text.toString().trim().isEmpty()) {
                discountType = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }

        // An empty minimum is accepted, and so is any non-zero value: "" or "5" gives state 2,
        // while "0" gives state 1.
        if (minOrderValue.text.toString().trim().isEmpty()
                || minOrderValue.text.toString().trim().toInt() != 0) {
            discountType = 2
            button.isEnabled = true
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        } else {
            discountType = 1
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        }
    }

    /**
     * Builds a new model on every call. Fields are filled only when the amount, start and end
     * texts are non-empty; otherwise only isActive is set. For example, percentage 20 with a blank
     * maximum and unlimited end gives amount 20.0, maxAmount -1, endDateTime "-1".
     */
    fun buildCouponModel(): CouponCreateModel {
        couponCreateModel = CouponCreateModel()

        if (flatDiscount.isChecked) {

//            CHECKING IF ALL THE DETAILS ARE PRESENT TO BUILD COUPON BUNDLE
            if (!discountAmount.text.toString().trim().isEmpty()
                    && !startDateTime.text.toString().trim().isEmpty()
                    && !endDateTime.text.toString().trim().isEmpty()) {


//                DISCOUNT TYPE
                couponCreateModel?.discountType = "FLAT"
                couponCreateModel?.creditMode = "DISCOUNT"

//                DISCOUNT AMOUNT
                couponCreateModel?.amount = discountAmount.text.toString().toFloat()
                couponCreateModel?.startDateTime = startTimeMillis.toString()

                // endTimeMillis stays 0 when the end is unlimited, so any non-positive value is
                // sent as "-1".
                if (endTimeMillis > 0) {
                    couponCreateModel?.endDateTime = endTimeMillis.toString()
                } else {
                    couponCreateModel?.endDateTime = "-1"
                }

                if (!minOrderValue.text.toString().trim().isBlank()) {
                    couponCreateModel?.minimumCartValueAllowed = minOrderValue.text.toString().toFloat()
                } else {
                    // A blank minimum cart value is sent as 1.
                    couponCreateModel?.minimumCartValueAllowed = 1f
                }
            }
        }
        if (percentageDisc.isChecked) {

            if (!discountAmount.text.toString().trim().isEmpty()
                    && !startDateTime.text.toString().trim().isEmpty()
                    && !endDateTime.text.toString().trim().isEmpty()) {


//                DISCOUNT TYPE
                couponCreateModel?.discountType = "PERCENTAGE"
                couponCreateModel?.creditMode = "DISCOUNT"
//                DISCOUNT AMOUNT
                couponCreateModel?.amount = discountAmount.text.toString().toFloat()

                // Only percentage coupons get a maxAmount, with -1 meaning no cap.
                if (!maximumDiscountUpto.text.toString().trim().isEmpty()) {
                    couponCreateModel?.maxAmount = maximumDiscountUpto.text.toString().toFloat()
                } else {
                    couponCreateModel?.maxAmount = -1f
                }

                couponCreateModel?.startDateTime = startTimeMillis.toString()


                if (endTimeMillis > 0) {
                    couponCreateModel?.endDateTime = endTimeMillis.toString()
                } else {
                    couponCreateModel?.endDateTime = "-1"
                }

                if (!minOrderValue.text.toString().trim().isEmpty()) {
                    couponCreateModel?.minimumCartValueAllowed = minOrderValue.text.toString().toFloat()
                } else {
                    couponCreateModel?.minimumCartValueAllowed = 1f

                }
            }
        }

        couponCreateModel?.isActive = isActive

        // The field was assigned at the top of this method, so the cast returns that model.
        return couponCreateModel as CouponCreateModel
    }

    /**
     * When the chosen time is rejected, a new picker is shown and the rejected time is not
     * applied.
     */
    fun showTimePicker(isDatePickedStart: Boolean, dateSelected: Calendar) {
        // A rejected time re-opens the picker with the same dateSelected, which repeats until a
        // time is accepted or the dialog is dismissed. The start check against the current time is
        // made only in create mode; the end check against startCalendar is always made.
        val timePickerDialogFragment = TimePickerDialogFragment()

        if (isDatePickedStart) {
            timePickerDialogFragment.setTime(dateSelected.get(Calendar.HOUR_OF_DAY), dateSelected.get(Calendar.MINUTE), false)
            timePickerDialogFragment.setOnTimeSetListener { hour, minute ->

                if (!isEditMode && presenter.isStartTimeBeforeNow(dateSelected, hour, minute)) {
                    showToast(this.getString(R.string.start_date_shoule_be_after_current_time))
                    showTimePicker(isDatePickedStart, dateSelected)
                    return@setOnTimeSetListener
                }

                dateSelected.set(Calendar.HOUR_OF_DAY, hour)
                dateSelected.set(Calendar.MINUTE, minute)
                startDateTime.setText(DateUtils.formatDateTime(dateSelected.time.time))

                // startCalendar now refers to this same Calendar object, which the end picker and
                // the end-time check read from then on.
                this.startCalendar = dateSelected

                startDateTimeError.visibility = View.GONE

                // The submit check compares endTimeMillis against this value.
                startTimeMillis = dateSelected.timeInMillis

            }


        } else {
            val stCal = Calendar.getInstance()
            // The end time picker starts one minute after the start: 60000 ms added to a 14:30
            // start opens it at 14:31.
            stCal.timeInMillis = startCalendar.timeInMillis + 60000

            timePickerDialogFragment.setTime(stCal.get(Calendar.HOUR_OF_DAY), stCal.get(Calendar.MINUTE), false)
            timePickerDialogFragment.setOnTimeSetListener { hour, minute ->

                if (presenter.isEndTimeBeforeStart(dateSelected, startCalendar, hour, minute)) {
                    showToast(this.getString(R.string.end_time_should_after_start))
                    showTimePicker(isDatePickedStart, dateSelected)
                    return@setOnTimeSetListener
                }

                dateSelected.set(Calendar.HOUR_OF_DAY, hour)
                dateSelected.set(Calendar.MINUTE, minute)
                endDateTime.setText(DateUtils.formatDateTime(dateSelected.time.time))
                // This end time is what the submit check and buildCouponModel use.
                endTimeMillis = dateSelected.timeInMillis

                endDateTimeError.visibility = View.GONE


            }
        }
        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    // COMMON METHOD TO HANDLE THE SCALE OF DISCOUNT AMOUNT FOR FLAT AND PERCENTAGE
    fun setAmountLengthFilter(isFlat: Boolean) {
        if (isFlat) {
            // Flat amounts allow up to 9 characters; the filter array replaces any filters already
            // on the field.
            discountAmount.filters = arrayOf(InputFilter.LengthFilter(9))

        } else {
            // Two characters cap a typed percentage at 99, before the presenter checks the value.
            discountAmount.filters = arrayOf(InputFilter.LengthFilter(2))
        }
    }
}

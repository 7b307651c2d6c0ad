/*
 * Runs a coupon form where a tutor enters a name, a code, usage limits, a public or private type
 * and a course scope, then passes the filled model on to CouponCourseDetails. onCreate reads a
 * CouponCreateModel from the intent. In edit mode it also reads a CouponListModel, which
 * populateFields copies into the views. Otherwise a watcher sends each typed code through a
 * PublishSubject to the presenter's availability check, and the answer comes back through
 * onCouponCodeAvailable or onCouponCodeUnavailable. Each text change calls updateSubmitState,
 * which records the form's validity in couponState; onSubmitClick reads that state to either show
 * field errors or build the model and start the next screen.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.coupon_creation.*

import java.util.concurrent.TimeUnit

import javax.inject.Inject

/**
 * Implements CouponView so the presenter can report code availability back to this screen.
 */
class CreateCoupon : BaseActivity(), CouponView {
    /**
     * Receives each code of five or more trimmed characters from the coupon code watcher; it is
     * created only in create mode, so it stays null when editing.
     */
    private var subject: PublishSubject<String>? = null
    /**
     * Subscription to subject, disposed in onDestroy so that no later availability result reaches
     * this activity's views.
     */
    private var disposable: Disposable? = null

    /**
     * Model received as JSON in the intent; buildCouponModel writes the form values into this same
     * instance.
     */
    var couponCreateModel: CouponCreateModel? = null
    /**
     * The model built at the moment of submission, serialized into the intent for
     * CouponCourseDetails.
     */
    var createdCouponModel: CouponCreateModel? = null
    /**
     * Existing coupon read from the intent in edit mode; populateFields copies it into the form.
     */
    var couponListModel: CouponListModel? = null
    /**
     * Read from the intent in onCreate; it selects the edit title, the prefilled and locked
     * fields, and whether the code watcher is set up, and it is passed on to the next screen.
     */
    var isEdit = false
    /**
     * Kept in fields so populateFields can detach a checkbox listener, set the box and attach the
     * same listener again.
     */
    private var unlimitedListener: CompoundButton.OnCheckedChangeListener? =null
    private var perStudentListener: CompoundButton.OnCheckedChangeListener? =null

    @Inject
    lateinit var presenter: CouponPresenter<CouponView>

    /**
     * Created in initBottomSheet and shared by both info icons; only its texts change between
     * them.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    var bottomSheetView: View? = null
    /**
     * 0 before any validation, 1 when updateSubmitState finds a rule broken, 2 when every rule
     * passes; onSubmitClick moves on only at 2.
     */
    var couponState = 0
    /** True while the availability check says the code is taken; updateSubmitState keeps the button off then. */
    private var isCodeTaken = false

    /**
     * Keys that getBottomSheetTexts matches to choose which help texts to show.
     */
    private var couponTypeInfo="COUPON_TYPE_INFO"
    private var couponMinimumInfo="COUPON_MINIMUM_INFO"
    private val gson: Gson = Gson()

    /**
     * One watcher shared by the name, code and both limit fields; afterTextChanged revalidates the
     * whole form on any edit.
     */
    private val couponTextWatcher : TextWatcher =  object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                updateSubmitState()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // nothing happens here
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // The changed field is found by comparing its hash code with that of the current
                // text of each field, checked in order name, code maximum, student maximum.
                if (couponName.text.hashCode() == charSequence.hashCode()) {
                    if (charSequence.length < 3)
                    {
                        couponNameError.visibility =View.VISIBLE
                        couponNameError.text=getString(R.string.offer_name_atleast_3_char)
                    }
                     else
                     {
                         // When the error is hidden, its text goes back to the field-required
                         // message, so a later reveal without new text shows that default.
                         couponNameError.visibility =View.GONE
                         couponNameError.text=getString(R.string.field_required)
                     }
                }
                else if(editCodeMaximum.text.hashCode()==charSequence.hashCode())
                {
                    // Any edit to a limit field hides its error; the error appears again only
                    // through onSubmitClick.
                    editCodeMaximumError.visibility=View.GONE

                }else if (editStudentMaximum.text.hashCode()==charSequence.hashCode())
                {
                    editStudentMaximumError.visibility=View.GONE
                }

            }
        }

    /**
     * Runs when the unlimited-uses box changes. It first unchecks the per-student box, which calls
     * onPerStudentChanged if that box was checked, and clears focus from all four fields.
     */
    private fun onCouponUnlimitedChanged(button: CompoundButton, b: Boolean) {
        editStudentMaximum.isFocusable = true
        editStudentMaximum.isFocusableInTouchMode = true
        editStudentMaximum.isClickable = true
        chk_per_student.isChecked=false
        couponName.clearFocus()
        couponCode.clearFocus()
        editCodeMaximum.clearFocus()
        editStudentMaximum.clearFocus()
        // Checked: the total field shows the unlimited text and is locked, and the per-student box
        // appears; unchecked: total resets to 1000, per student to 1, and the per-student row is
        // hidden.
        if (b) {
            editCodeMaximum.setText(getString(R.string.unlimited))
            Toast.makeText(this, getString(R.string.usage_set_to_unlimited), Toast.LENGTH_SHORT)
                .show()
            rl_usage_per_student_checkbox.visibility = View.VISIBLE
            chk_per_student.isChecked = false
            editCodeMaximum.isFocusable = false
            editCodeMaximum.isFocusableInTouchMode = false
            editCodeMaximum.isClickable = false
        } else {
            editCodeMaximum.setText("1000")
            // Moves the cursor to the end, e.g. after the four characters of "1000".
            editCodeMaximum.setSelection(editCodeMaximum.text.toString().length)
            rl_usage_per_student_checkbox.visibility = View.GONE
            editStudentMaximumError.visibility = View.GONE
            editStudentMaximum.setText("1")
            editStudentMaximum.setSelection(1)
            editCodeMaximum.isFocusable = true
            editCodeMaximum.isFocusableInTouchMode = true
            editCodeMaximum.isClickable = true
        }
    }

    /**
     * Lets a tap on the label toggle the box, which in turn runs the checked-change listener.
     */
    private fun onCouponUnlimitedTextClick(view: View) {
        chk_coupon_unlimited.isChecked = !chk_coupon_unlimited.isChecked
    }

    /**
     * Same lock-and-fill pattern as the unlimited box, applied to the per-student field: checked
     * shows the unlimited text and locks it, unchecked restores 1 and makes it editable again.
     */
    private fun onPerStudentChanged(button: CompoundButton, b: Boolean) {
        couponName.clearFocus()
        couponCode.clearFocus()
        editCodeMaximum.clearFocus()
        editStudentMaximum.clearFocus()
        if (b) {
            editStudentMaximum.setText(getString(R.string.unlimited))
            editStudentMaximum.isFocusable = false
            editStudentMaximum.isFocusableInTouchMode = false
            editStudentMaximum.isClickable = false
        } else {
            editStudentMaximum.setText("1")
            editStudentMaximum.setSelection(1)
            editStudentMaximum.isFocusable = true
            editStudentMaximum.isFocusableInTouchMode = true
            editStudentMaximum.isClickable = true
        }
    }

    private fun onPerStudentTextClick(view: View) {
        chk_per_student.isChecked = !chk_per_student.isChecked
    }

    private fun onSubmitClick(view: View) {
        // Uppercasing rewrites the text, which fires the code watchers; updateSubmitState
        // therefore runs again before couponState is read below.
        couponCode.setText(couponCode.text.toString().uppercase())
        couponCode.setSelection(couponCode.text.toString().length)
        // State 2 means updateSubmitState found no broken rule; any other state falls through to
        // showing each field's error.
        if (couponState == 2) {

            // With unlimited total uses there is no number to compare, so the per-student check is
            // skipped.
            if (chk_coupon_unlimited.isChecked || editCodeMaximum.text.isBlank() || editStudentMaximum.text.isBlank() ) {
                openCourseDetails()
            } else if(editCodeMaximum.text.toString().toInt()<editStudentMaximum.text.toString().toInt())
            {
                showError(getString(R.string.number_of_times_code_not_greater_than_usage))
                return
            }else {
                openCourseDetails()
            }
        } else {
            // The branches below repeat the rules of updateSubmitState so that each broken field
            // gets its own message, while the toast at the end is shown whatever the result.
            if (couponName.text.toString().trim()!="") {
                if (couponName.text.toString().trim().length < 3)
                {
                    couponNameError.visibility =View.VISIBLE
                    couponNameError.text=getString(R.string.offer_name_atleast_3_char)
                }
                else
                {
                    couponNameError.visibility =View.GONE
                }
            } else {
                couponNameError.visibility =View.VISIBLE
                couponNameError.text=getString(R.string.field_required)
            }
            if (couponCode.text.toString().trim()!="") {
                if (couponCode.text.toString().trim().length < 5)
                {
                    couponCodeError.visibility =View.VISIBLE
                    couponCodeError.text=getString(R.string.coupon_code_atleast_5_char)
                }
                else
                {
                    couponCodeError.visibility =View.GONE
                }
            } else {
                couponCodeError.visibility =View.VISIBLE
                couponCodeError.text=getString(R.string.field_required)
            }
            if (editStudentMaximum.text.toString().trim()!="") {
                // The unlimited text is matched ignoring case and skipped before toInt, so only a
                // numeric zero counts as an error.
                if(!editStudentMaximum.text.toString().trim().isBlank()&&!editStudentMaximum.text.toString().trim().equals(getString(R.string.unlimited),true)&&editStudentMaximum.text.toString().trim().toInt()==0)
                {
                    editStudentMaximumError.visibility =View.VISIBLE
                    editStudentMaximumError.text=getString(R.string.usqage_should_not_0)
                }
                else
                {
                    editStudentMaximumError.visibility =View.GONE
                }
            } else {
                editStudentMaximumError.visibility =View.VISIBLE
                editStudentMaximumError.text=getString(R.string.field_required)
            }
            if (editCodeMaximum.text.toString().trim() != "") {
                // An unlimited total is accepted as is, and its error visibility is left
                // unchanged.
                if(!editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited),true)) {
                    if (!editCodeMaximum.text.toString().trim().isBlank()&&editCodeMaximum.text.toString().trim().toInt()==0)
                    {
                        editCodeMaximumError.visibility = View.VISIBLE
                        editCodeMaximumError.text =
                            getString(R.string.number_of_times_code_can_be_used_cant_0)
                    } else
                        editCodeMaximumError.visibility = View.GONE
                }
            } else {
                editCodeMaximumError.visibility = View.VISIBLE
                editCodeMaximumError.text = getString(R.string.field_required)
            }
            showToast(getString(R.string.enter_all_compulsory_fields))

        }
    }

    /**
     * Both info icons reuse the single bottom sheet and only swap its three texts before showing
     * it.
     */
    private fun onCouponTypeInfoClick(view: View) {
        setBottomSheetTexts(getBottomSheetTexts(couponTypeInfo))
        bottomSheetDialog?.show()
    }

    private fun onCourseSelectionInfoClick(view: View) {
        setBottomSheetTexts(getBottomSheetTexts(couponMinimumInfo))
        bottomSheetDialog?.show()
    }

    private fun onBottomSheetDoneClick(view: View) {
        this.bottomSheetDialog?.dismiss()
    }

    /**
     * Receives each code from the subject on the main thread; a non-blank code is sent to the
     * presenter, whose reply arrives in onCouponCodeAvailable or onCouponCodeUnavailable.
     */
    private fun onCouponCodeChecked(s: String) {
        if (s.isNotBlank())
            presenter.checkCouponCodeAvailability(s)
        else {
            // A blank code has nothing to check, so the tick and the error are both hidden.
            greenTick.visibility =View.GONE
            couponCodeError.text=getString(R.string.field_required)
            couponCodeError.visibility =View.GONE
        }
    }

    /**
     * Called if the subject's stream ends in error; the error is only printed.
     */
    private fun onError(throwable: Throwable) {
        throwable.printStackTrace()

    }


    /**
     * Rules are checked in order and the first failure wins, setting state 1 and a grey
     * background. The button stays enabled either way (but for a taken code, which keeps it
     * disabled), so a tap on an invalid form reaches onSubmitClick and shows the field errors.
     */
    fun updateSubmitState() {
        //checking conditions for coupon name
        when {
            // First failing branch wins: for a name "ab" the state is 1 even when the code is also
            // taken.
            couponName.text.toString().trim().length < 3 -> {
                couponState=1
                button.isEnabled=true
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_rounded_grey)
            }
            //checking conditions for coupon code
            couponCode.text.toString().trim().length < 5 -> {
                couponState=1
                button.isEnabled=true
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_rounded_grey)
            }
            // Only a taken code disables the button, so no tap reaches onSubmitClick until the
            // code changes.
            isCodeTaken -> {
                couponState=1
                button.isEnabled=false
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_rounded_grey)
            }
            //checking condition for student usage
            editStudentMaximum.text.toString().trim() =="" -> {
                couponState=1
                button.isEnabled=true
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_rounded_grey)
            }
            // The blank check and the unlimited match guard toInt, so only a numeric zero ends up
            // here.
            !editStudentMaximum.text.toString().trim().isBlank()&&!editStudentMaximum.text.toString().trim().equals(getString(R.string.unlimited),true) && editStudentMaximum.text.toString().trim().toInt() == 0 -> {
                couponState=1
                button.isEnabled=true
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_rounded_grey)
            }
            //checking condition for code usage
            editCodeMaximum.text.toString().trim() =="" -> {
                couponState=1
                button.isEnabled=true
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_rounded_grey)
            }
            !editCodeMaximum.text.toString().trim().isBlank()&&!editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited),true) && editCodeMaximum.text.toString().trim().toInt() == 0 -> {
                couponState=1
                button.isEnabled=true
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_rounded_grey)
            }
            else -> {
                // Every rule passed: the button gets the primary background and onSubmitClick will
                // proceed.
                couponState=2
                button.isEnabled=true
                button.background= ContextCompat.getDrawable(this,R.drawable.bg_button_click_color_primary)
            }
        }


    }


    /**
     * Writes the form into couponCreateModel and returns it; the final cast needs that model to be
     * non-null, as set from the intent in onCreate.
     */
    fun buildCouponModel(): CouponCreateModel {

        couponCreateModel?.name =  couponName.text.toString()
        couponCreateModel?.code = couponCode.text.toString()


        // The public type also marks the coupon for all students, and the private type clears that
        // flag.
        if (publicCoupon.isChecked) {
            couponCreateModel?.couponType = PUBLIC
            couponCreateModel?.isApplicableToAllStudents = true
        }
        else
        {
            couponCreateModel?.couponType = PRIVATE
            couponCreateModel?.isApplicableToAllStudents = false

        }

        // Course scope follows the assign-specific choice: checked means not applicable to all
        // courses.
        couponCreateModel?.isApplicableToAllCourses = !assignSpecific.isChecked

        // -1 encodes unlimited, the same value populateFields reads back as unlimited.
        if(chk_coupon_unlimited.isChecked)
            couponCreateModel?.totalLimit=-1
        else
            couponCreateModel?.totalLimit = editCodeMaximum.text.toString().toInt()

        if(chk_per_student.isChecked)
            couponCreateModel?.userLimit=-1
        else
            couponCreateModel?.userLimit = editStudentMaximum.text.toString().toInt()

        couponCreateModel?.isVisible = toggle.isChecked

        return couponCreateModel as CouponCreateModel

    }

    /**
     * Locks a view against both taps and focus, used in edit mode for the type choices and the
     * code.
     */
    fun disableView(v:View)
    {
        v.isEnabled=false
        v.isFocusable=false
        v.isFocusableInTouchMode=false
        v.isClickable=false
    }

    /**
     * Fills the form from an existing coupon and locks its type and code; a null model leaves the
     * form untouched.
     */
    fun populateFields(model: CouponListModel?) {

        if(model!=null) {
            // A couponType other than the two constants checks neither type button.
            when(model.couponType)
            {PRIVATE-> privateCoupon.isChecked=true
                PUBLIC-> publicCoupon.isChecked=true
            }
            disableView(publicCoupon)
            disableView(privateCoupon)
            couponName.setText(model.name.toString())
            couponName.setSelection(couponName.text.toString().length)

            couponCode.setText(model.code.toString())
            couponCode.setSelection(couponCode.text.toString().length)
            // The existing code needs no availability check, so the tick is shown at once.
            greenTick.visibility=View.VISIBLE
            disableView(couponCode)

            when(model.isApplicableToAllCourses ?: false)
            {true-> assignAll.isChecked=true
                false-> assignSpecific.isChecked=true
            }
            // A missing limit is read as 0, which later fails the zero rule in updateSubmitState.
            var totalUses=model.totalLimit?:0
            if(totalUses==-1) {
                // The listener is removed while the box is set, so onCouponUnlimitedChanged does
                // not run and reset the fields; when called from onCreate the stored listener is
                // still null and is attached afterwards.
                chk_coupon_unlimited.setOnCheckedChangeListener(null)
                chk_coupon_unlimited.isChecked=true
                editCodeMaximum.setText(getString(R.string.unlimited))
                editCodeMaximum.isFocusable=false
                editCodeMaximum.isFocusableInTouchMode=false
                editCodeMaximum.isClickable=false
                rl_usage_per_student_checkbox.visibility=View.VISIBLE
                chk_coupon_unlimited.setOnCheckedChangeListener(unlimitedListener)
            }
            else
            {
                // A finite total such as 250 appears as "250" with the cursor at the end, and the
                // per-student row stays hidden.
                editCodeMaximum.setText(totalUses.toString())
                editCodeMaximum.setSelection(editCodeMaximum.text.toString().length)
                rl_usage_per_student_checkbox.visibility=View.GONE

            }
            var studentUses=model.userLimit?:0
            if(studentUses==-1){
                // Same detach, set and reattach sequence as above, so onPerStudentChanged does not
                // overwrite the restored value.
                chk_per_student.setOnCheckedChangeListener(null)
                chk_per_student.isChecked=true
                editStudentMaximum.setText(getString(R.string.unlimited))
                editStudentMaximum.isFocusable=false
                editStudentMaximum.isFocusableInTouchMode=false
                editStudentMaximum.isClickable=false
                chk_per_student.setOnCheckedChangeListener(perStudentListener)
            }
            else
            {
                editStudentMaximum.setText(studentUses.toString())
                editStudentMaximum.setSelection(editStudentMaximum.text.toString().length)
            }

            toggle.isChecked=model.isVisible?:false
            // The text watchers are not yet attached when onCreate calls this, so the button state
            // is computed here directly.
            updateSubmitState()
        }
    }

    /**
     * Clears isCodeTaken and enables the button at once; the next text change recomputes the
     * button through updateSubmitState.
     */
    override fun onCouponCodeAvailable(s: String) {
        isCodeTaken = false
        greenTick.visibility =View.VISIBLE
        couponCodeError.text=getString(R.string.field_required)
        couponCodeError.visibility =View.GONE
        button.isEnabled=true
    }

    /**
     * Returns title, heading and subheading for a help key; any other key still yields three
     * entries so setBottomSheetTexts can index 0 to 2.
     */
    fun getBottomSheetTexts(value:String):Array<String>
    {
        when(value) {
            couponTypeInfo-> return arrayOf(getString(R.string.coupon_code),getString(R.string.public_coupon_available_for_all_students),getString(R.string.private_coupon_available_to_specific))
            couponMinimumInfo-> return arrayOf(getString(R.string.coupon_selection_type),getString(R.string.when_all_courses_selected_available_to_all),getString(R.string.any_course_created_in_future))
        }
        return arrayOf("","","")
    }

    /**
     * Returns early if initBottomSheet has not run; the text views are looked up through the
     * parent the dialog gave the content view.
     */
    fun setBottomSheetTexts(value: Array<String>) {
        if (bottomSheetView == null) return
        val p = bottomSheetView?.parent as View
        val titleTextView = p.findViewById<TextView>(R.id.tvTitle)
        val headingTextView = p.findViewById<TextView>(R.id.tvHeading)
        val subHeadingTextView = p.findViewById<TextView>(R.id.tvSubHeading)
        titleTextView.text = value[0]
        headingTextView.text = value[1]
        subHeadingTextView.text = value[2]
    }

    /**
     * Must run before either info icon is tapped, as onCreate ensures, because the click handlers
     * only show an existing dialog.
     */
    fun initBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        val inflater = layoutInflater
        bottomSheetView = inflater.inflate(R.layout.bottom_sheet_coupon_type, null)
        bottomSheetDialog!!.setContentView(bottomSheetView!!)
        val done = bottomSheetView?.findViewById<Button>(R.id.tvDone)
        done?.setOnClickListener { view -> onBottomSheetDoneClick(view) }
    }

    fun hideErrors() {
        couponNameError.visibility = View.GONE
        couponCodeError.visibility = View.GONE
        editCodeMaximumError.visibility = View.GONE
        editStudentMaximumError.visibility = View.GONE
    }

    fun openCourseDetails() {
        // Errors are hidden before leaving, so this screen does not still show old errors when the
        // user comes back to it.
        hideErrors()
        val courseDetailsIntent = Intent(this, CouponCourseDetails::class.java)
        createdCouponModel = buildCouponModel()
        courseDetailsIntent.putExtra(
            PARAM_COUPON_BUNDLE,
                gson.toJson(createdCouponModel)
        )
        courseDetailsIntent.putExtra(PARAM_EDIT_COUPON, isEdit)
        // Each matching pair of type and course scope adds its own PARAM_COUPON_TYPE value and
        // starts CouponCourseDetails with the same intent.
        if (publicCoupon.isChecked && assignAll.isChecked) {
        courseDetailsIntent.putExtra(PARAM_COUPON_TYPE, PUBLIC_STUDENT_ALL_COURSES)
        startActivity(courseDetailsIntent)
        }
        if (privateCoupon.isChecked && assignAll.isChecked) {
            courseDetailsIntent.putExtra(PARAM_COUPON_TYPE, PRIVATE_STUDENT_ALL_COURSES)
            startActivity(courseDetailsIntent)
        }
        if (publicCoupon.isChecked && assignSpecific.isChecked) {
        courseDetailsIntent.putExtra(PARAM_COUPON_TYPE, PUBLIC_STUDENT_SPECIFIC_COURSES)
                startActivity(courseDetailsIntent)
        }
        if (privateCoupon.isChecked && assignSpecific.isChecked) {
            courseDetailsIntent.putExtra(PARAM_COUPON_TYPE, PRIVATE_STUDENT_SPECIFIC_COURSES)
            startActivity(courseDetailsIntent)
        }
    }

    fun setIconClickListeners() {
        ivCouponType.setOnClickListener { view -> onCouponTypeInfoClick(view) }
        ivCourseSelectionInfo.setOnClickListener { view -> onCourseSelectionInfoClick(view) }
    }

    /**
     * The presenter is injected and attached here, before any code watcher can call it.
     */
    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }


    /**
     * Marks the code as taken and disables the button; updateSubmitState keeps it disabled until
     * the code changes and a later check reports it available.
     */
    override fun onCouponCodeUnavailable(couponModel: CouponBaseModel) {
        isCodeTaken = true
        greenTick.visibility=View.GONE
        couponCodeError.text = getString(R.string.coupon_code_not_available)
        couponCodeError.visibility =View.VISIBLE
        button.isEnabled=false
    }

    /**
     * Only codes of more than four trimmed characters, the same minimum of five as the submit
     * rules, are sent on for an availability check; shorter input shows the length error and hides
     * the tick.
     */
    fun setupCouponCodeWatcher() {

        couponCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                if (sequence.toString().trim().length > 4) {
                    subject?.onNext(sequence.toString().trim())
                    couponCodeError.text=getString(R.string.field_required)
                    couponCodeError.visibility =View.GONE
                } else {
                    couponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
                    couponCodeError.visibility =View.VISIBLE
                    greenTick.visibility=View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        subject = PublishSubject.create()
        // observeOn delivers each code to onCouponCodeChecked on the main thread, where it may
        // touch views.
        disposable = subject!!.debounce(0, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ s -> onCouponCodeChecked(s)},
                { throwable -> onError(throwable) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_creation)
        // Runs before the intent is read, so the presenter is ready before any field setup.
        injectDependencies()
        setupToolbar()
        initBottomSheet()
        setIconClickListeners()
        // The incoming model is required here; buildCouponModel later writes the form into it.
        couponCreateModel = gson.fromJson(intent.getStringExtra(PARAM_COUPON_BUNDLE), CouponCreateModel::class.java)
        isEdit = intent.getBooleanExtra(PARAM_EDIT_COUPON, false)
        if (isEdit) {
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
            couponListModel = gson.fromJson(intent.getStringExtra(PARAM_COUPON_CODE), CouponListModel::class.java)
            populateFields(couponListModel)

        }
        // In edit mode the code view is locked, so no availability watcher is set up.
        if(!isEdit)
            setupCouponCodeWatcher()

        // The shared watcher is attached after populateFields, so prefilling does not run it once
        // per field.
        couponName.addTextChangedListener(couponTextWatcher)
        couponCode.addTextChangedListener(couponTextWatcher)
        editStudentMaximum.addTextChangedListener(couponTextWatcher)
        editCodeMaximum.addTextChangedListener(couponTextWatcher)
        // Listeners are created here and stored so populateFields can detach and reattach them.
        unlimitedListener = CompoundButton.OnCheckedChangeListener { button, b -> onCouponUnlimitedChanged(button, b) }
        chk_coupon_unlimited.setOnCheckedChangeListener(unlimitedListener)
        tv_chk_coupon_unlimited.setOnClickListener { view -> onCouponUnlimitedTextClick(view) }
        perStudentListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> onPerStudentChanged(buttonView, isChecked) }
        chk_per_student.setOnCheckedChangeListener(perStudentListener)
        tv_chk_per_student.setOnClickListener { view -> onPerStudentTextClick(view) }
        button.setOnClickListener { view -> onSubmitClick(view) }
    }

    override fun onDestroy() {
        disposable?.let {
            // Stops availability results from reaching views once the activity is gone.
            if (!it.isDisposed) it.dispose()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar back arrow acts like the system back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Values written to couponType and matched in populateFields.
         */
        const val PUBLIC = "PUBLIC"
        const val PRIVATE = "PRIVATE"
        /**
         * Intent extra keys shared with the screens that start this activity and with
         * CouponCourseDetails.
         */
        const val PARAM_COUPON_BUNDLE = "PARAM_COUPON_BUNDLE"
        const val PARAM_EDIT_COUPON = "PARAM_EDIT_COUPON"
        const val PARAM_COUPON_TYPE = "PARAM_COUPON_TYPE"
        const val PARAM_COUPON_CODE = "PARAM_COUPON_CODE"
        /**
         * The four values of PARAM_COUPON_TYPE, one per pair of public or private type and all or
         * specific courses.
         */
        const val PUBLIC_STUDENT_ALL_COURSES = "PUBLIC_STUDENT_ALL_COURSES"
        const val PRIVATE_STUDENT_ALL_COURSES = "PRIVATE_STUDENT_ALL_COURSES"
        const val PUBLIC_STUDENT_SPECIFIC_COURSES = "PUBLIC_STUDENT_SPECIFIC_COURSES"
        const val PRIVATE_STUDENT_SPECIFIC_COURSES = "PRIVATE_STUDENT_SPECIFIC_COURSES"
    }

}

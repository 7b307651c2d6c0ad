/*
 * Sets the time window and attempt count for one test or folder passed in the launching intent,
 * then saves it or edits it through the view model. onCreate inflates the binding, builds the view
 * model, fills the views from intent extras and then starts observing the save and edit results.
 * The time and count bottom sheets call back through TimelineCallbacks, and each callback updates
 * both a label and the view model. Done calls editTest or saveTest depending on edit mode. On
 * success the screen sets RESULT_OK and shows SaveBottomSheet, and onClose finishes the activity.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.ui.base.BaseActivity
import lib.app.core.databinding.ImportTestTimelineBinding
import co.valmera.app.ui.base.ApiResource
import co.valmera.app.ui.base.ResourceStatus
import lib.app.core.ui.common.freeresources.freetest.bottomsheets.CountBottomSheet
import lib.app.core.ui.common.freeresources.freetest.bottomsheets.SaveBottomSheet
import lib.app.core.ui.common.freeresources.freetest.bottomsheets.TimeBottomSheet
import lib.app.core.ui.common.freeresources.freetest.bottomsheets.TimelineCallbacks
import lib.app.core.ui.common.freeresources.freetest.viewmodel.ImportTestTimelineViewModel
import co.valmera.app.ui.common.utils.ViewUtils
import core.common.app.ui.common.extensions.isNotNullOrEmpty
import core.app.main.ui.common.utils.orFalse
import co.valmera.app.utils.AppConstants
import app.base.core.utils.DateUtils

class ImportTestTimelineActivity : BaseActivity(), TimelineCallbacks, SaveBottomSheet.SaveBottomSheetListener {

    private lateinit var binding: ImportTestTimelineBinding
    private lateinit var viewModel: ImportTestTimelineViewModel
    private var testFolder: TestFolderListItem? = null

    companion object {
        const val PARAM_TEST_FOLDER_LIST_ITEM = "param_test_folder_list_item"
        const val PARAM_TEST_PARENT_FOLDER_ID = "param_test_parent_folder_id"
        const val PARAM_TEST_EDIT_TYPE = "param_test_edit_type"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ImportTestTimelineBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model must exist before setupViews, which writes edit mode, parent id and times
        // into it.
        initViewModel()
        setupViews()
        observeData()
    }

    private fun observeData() {
        viewModel.getSaveStatusLiveData().observe(this) {
            onSaveStatusChanged(it)
        }
        viewModel.getEditStatusLiveData().observe(this) {
            onEditStatusChanged(it)
        }
    }

    private fun initViewModel() {
        // Injection runs before the provider reads viewModelFactory.
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(ImportTestTimelineViewModel::class.java)
    }

    private fun setupViews() {
        // If the extra is missing, testFolder stays null: the name is blank, the default icon
        // shows, and Done does nothing.
        testFolder = intent.getParcelableExtra(PARAM_TEST_FOLDER_LIST_ITEM)
        // With no extra, edit mode is false, so Done creates a new test instead of editing one.
        viewModel.setEditMode(intent.getBooleanExtra(PARAM_TEST_EDIT_TYPE, false))

        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tests)
        binding.toolbar.setNavigationOnClickListener {
            onBackClicked(it)
        }
        // A null attempt count leaves the label with its layout text.
        testFolder?.noOfAttempts?.let { attempts ->
            // -1 stands for unlimited attempts
            binding.tvAttempts.text = if (attempts == -1)
                getString(R.string.unlimited)
            else
                "$attempts"
        }

        binding.llNonCmsOptions.visibility =
            ViewUtils.toVisibility((testFolder?.typeOfTest == AppConstants.TestType.TB_CMS.value).not())
        with(binding.itemTest) {
            optionsView.visibility = View.GONE
            detailsView.visibility = View.GONE
            editView.visibility = View.GONE
            deleteView.visibility = View.GONE
            tvName.text = testFolder?.name
            // orFalse turns a null type into false, so a missing type gets the test icon. The
            // match is case-sensitive.
            ivIcon.setImageResource(if (testFolder?.type?.equals("folder").orFalse()) {
                R.drawable.ic_folder_new
            } else {
                R.drawable.ic_test_new
            })
        }

        with(binding) {
            llTime.setOnClickListener {
                onTimeClicked(it)
            }
            llAttempts.setOnClickListener {
                onCountClicked(it)
            }
            btnDone.setOnClickListener {
                onFolderActionClicked(it)
            }
        }

        viewModel.setParentFolderId(intent.getStringExtra(PARAM_TEST_PARENT_FOLDER_ID))

        // Stored epochs go through setStartTime and setEndTime, so the labels and the view model
        // both get them. A time is skipped if formatting returns null.
        if (viewModel.isEditMode()) {
            testFolder?.epochStartTime?.let {
                DateUtils.getFormattedDate(it)?.let { timeStamp ->
                    setStartTime(timeStamp, it)
                }
            }
            testFolder?.epochEndTime?.let {
                DateUtils.getFormattedDate(it)?.let { timeStamp ->
                    setEndTime(timeStamp, it)
                }
            }
        }
    }

    /**
     * Only SUCCESS sets a result. ERROR just removes the loader and shows no message, and any
     * other status is ignored.
     */
    private fun onSaveStatusChanged(result: ApiResource<Any>) {
        when (result.status) {
            ResourceStatus.ERROR -> {
                hideLoading()
            }

            ResourceStatus.LOADING -> {
                showLoading()
            }

            ResourceStatus.SUCCESS -> {
                hideLoading()
                setResult(RESULT_OK)
                // false marks a new save. The edit path passes true.
                SaveBottomSheet(this, false).show(supportFragmentManager, "FreeTestSaveBottomSheet")
            }

            else -> {

            }
        }
    }

    private fun onEditStatusChanged(result: ApiResource<Any>) {
        when (result.status) {
            ResourceStatus.ERROR -> {
                hideLoading()
            }

            ResourceStatus.LOADING -> {
                showLoading()
            }

            ResourceStatus.SUCCESS -> {
                hideLoading()
                setResult(RESULT_OK)
                SaveBottomSheet(this, true).show(supportFragmentManager, "FreeTestSaveBottomSheet")
            }

            else -> {

            }
        }
    }

    fun onBackClicked(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onTimeClicked(v: View) {
        // The label text is sent only when the view model holds a start time. Otherwise the sheet
        // gets an empty string, even if the label shows text.
        val fromTime = if (viewModel.getStartTime().isNotNullOrEmpty()) {
            binding.tvStartTime.text.toString()
        } else ""
        val toTime = if (viewModel.getEndTime().isNotNullOrEmpty()) {
            binding.tvEndTime.text.toString()
        } else ""
        TimeBottomSheet(this, fromTime, toTime).show(supportFragmentManager, "FreeTestTimeBottomSheet")
    }

    fun onCountClicked(v: View) {
        // The sheet opens at the attempt count currently held by the view model.
        CountBottomSheet(this, viewModel.getAttempts()).show(supportFragmentManager, "FreeTestCountBottomSheet")
    }

    fun onFolderActionClicked(v: View) {
        // Without a test folder, the tap is ignored.
        testFolder?.let {
            if (viewModel.isEditMode()) {
                viewModel.editTest(it)
            } else {
                viewModel.saveTest(it)
            }
        }
    }

    override fun setStartTime(startTime: String, startTimeEpoch: Long) {
        binding.tvStartTime.text = startTime
        viewModel.setStartTimeEpoch(startTimeEpoch)
    }

    override fun setEndTime(endTime: String, endTimeEpoch: Long) {
        // An empty end time hides both the value and its label, but the epoch is still passed to
        // the view model.
        binding.tvEndTime.visibility = ViewUtils.toVisibility(ViewUtils.hasText(endTime))
        binding.tvEndTimeLabel.visibility = ViewUtils.toVisibility(ViewUtils.hasText(endTime))
        binding.tvEndTime.text = endTime
        viewModel.setEndTimeEpoch(endTimeEpoch)
    }

    override fun setAttempts(attemptsText: String) {
        binding.tvAttempts.text = attemptsText
        // The view model gets the display text as it is, such as the unlimited label, not a
        // number.
        viewModel.setAttempts(attemptsText)
    }

    override fun onClose() {
        // Closing the sheet finishes the screen, so any result set earlier is returned to the
        // caller.
        finish()
    }

}

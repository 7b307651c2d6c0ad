/*
 * Shows free study resources as swipeable tabs (study material, videos, tests), chosen from the
 * launching intent's extras, with a tag filter and an optional direct video open. onCreate injects
 * the view model, and handleDeeplink stores the title, source, tabs and category flag in it.
 * initViews then wires the observers and toolbar and builds the pager from those stored tabs, so
 * handleDeeplink must run first. The filter menu asks the view model for tags; the loaded list is
 * merged with the earlier selection and sent to SelectTagsActivity. The picked list comes back
 * through onActivityResult and is pushed into the live tab fragments.
 */
package co.valmera.app.ui.common.freeresources

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.databinding.ActivityFreeResourcesBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.freetest.FreeTestFragment
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.shared.pager.TabsPagerAdapter
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeeplinkHandler
import co.valmera.app.utils.NumberFormatter
import com.google.gson.Gson
import java.util.Locale

/**
 * Acts as listener for the three tab fragment types; each fragment field below is assigned only
 * when its tab is built or restored.
 */
class FreeResourcesActivity : BaseActivity(), ResourcesFragment.Listener, StudyMaterialFragment.Listener, FreeTestFragment.Listener {

    /**
     * Holds the state shared across steps: tabs, tag list, toolbar title, source and the
     * show-category flag.
     */
    private lateinit var viewModel: FreeResourcesViewModel
    private lateinit var pagerAdapter: TabsPagerAdapter
    private lateinit var binding: ActivityFreeResourcesBinding

    /**
     * Left uninitialized when no tab with this key exists, so every use checks isInitialized
     * first.
     */
    private lateinit var studyMaterialFragment: StudyMaterialFragment

    private lateinit var resourcesFragment: ResourcesFragment

    private lateinit var freeTestFragment: FreeTestFragment

    /**
     * Both streams toggle the loading indicator; ERROR only hides it and any other status is
     * ignored.
     */
    private fun observeViewModel() {
        with(viewModel) {
            getResourceStatusLiveData().observe(this@FreeResourcesActivity, Observer {
                when (it.status) {
                    ResourceStatus.LOADING -> showLoading()
                    ResourceStatus.SUCCESS -> {
                        hideLoading()
                        // A SUCCESS with null data hides the loader and does nothing else.
                        it.data?.run {
                            showResourceStatus(this)
                        }
                    }

                    ResourceStatus.ERROR -> hideLoading()
                    else -> {}
                }
            })

            getTagsLiveData().observe(this@FreeResourcesActivity, Observer {
                when (it.status) {
                    ResourceStatus.LOADING -> showLoading()
                    ResourceStatus.SUCCESS -> {
                        hideLoading()
                        it.data?.let { tagsList ->
                            onTagsLoaded(tagsList)
                        }
                    }

                    ResourceStatus.ERROR -> hideLoading()
                    else -> {}
                }
            })
        }
    }

    /**
     * Returns true at the first selected tag; a null or empty list gives false. Decides which
     * filter icon the menu shows.
     */
    private fun hasSelectedTags(): Boolean {
        viewModel.getTagsList()?.let {
            for (item in it) {
                if (item.isSelected) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Merging first means the picker opens with the earlier choices still ticked.
     */
    private fun onTagsLoaded(tagsList: ArrayList<NameId>) {
        mergeSelectedTags(tagsList)
        openSelectTags()
    }

    private fun openSelectTags() {
        val intent = Intent(this, SelectTagsActivity::class.java)
        // Request code 1234 must match the check in onActivityResult; the list sent is the merged
        // one the view model now holds.
        startActivityForResult(intent.putParcelableArrayListExtra("param_selectable_list", viewModel.getTagsList())
            .putExtra("PARAM_SHOW_ADD_OPTION", false), 1234)
    }

    /**
     * A full video URL is cut down to its id; a null or empty result skips the status request.
     */
    private fun openVideoIfRequested() {
        var videoId = intent.getStringExtra(PARAM_VIDEO_ID)
        if (ViewUtils.isVideoUrl(videoId)) {
            videoId = ViewUtils.extractVideoId(videoId)
        }

        if (!TextUtils.isEmpty(videoId)) {
            // The org id comes from a string resource and is parsed as an Int for the status call.
            val orgId = getString(R.string.valmera_org_id)
            viewModel.checkResourceStatus(videoId, orgId.toInt())
        }
    }

    /**
     * Builds the new tag list from the freshly loaded tags, keyed by id, and carries over
     * selections from the previous list. Example: loaded ids 7 and 3, previous list with 3 and 9
     * selected, gives [3 selected, 7]; 9 is dropped because it is no longer loaded.
     */
    private fun mergeSelectedTags(tagsList: ArrayList<NameId>) {
        val masterSparseList = SparseArray<NameId>()
        for (item in tagsList) {
            // Duplicate ids keep only the last item put.
            masterSparseList.put(item.id,item)
        }

        viewModel.getTagsList()?.let {
            for (oldItem in it) {
                if (oldItem.isSelected) {
                    val selectedItem = masterSparseList.get(oldItem.id,null)
                    // Marks the object from the new list; an old selection whose id vanished finds
                    // null and is skipped.
                    selectedItem?.setIsSelected(true)
                }
            }
        }

        val combinedList = ArrayList<NameId>()
        // SparseArray iterates in ascending key order, so the combined list is sorted by id, not
        // by load order.
        for (i in 0 until masterSparseList.size()) {
            combinedList.add(masterSparseList.valueAt(i))
        }
        viewModel.setTagsList(combinedList)
    }

    private fun selectInitialTab() {
        val tabName = intent.getStringExtra(PARAM_TAB_NAME)
        // Only a case-insensitive match with the videos tab name picks the second tab; any other
        // name, or none, keeps the first.
        val tabIndex = if (getString(R.string.view_pager_free_resource_videos)
                .equals(tabName, ignoreCase = true)
        ) {
            1
        } else {
            0
        }

        // Index 0 is already selected by default, so only a later tab needs selecting.
        if(tabIndex > 0) {
            // Delayed so the tabs are laid out before selecting one
            binding.tabLayout.postDelayed({ binding.tabLayout.getTabAt(tabIndex)?.select() }, 100)
        }
    }

    private fun initViewModel() {
        // Injection must come first because viewModelFactory is an injected field.
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[FreeResourcesViewModel::class.java]
    }

    /**
     * Opens the video only when the status is YES and a YouTube key is present; YES with no key
     * does nothing. Otherwise it toasts the server message, or a fallback string when that is
     * empty.
     */
    private fun showResourceStatus(responseModel: ResourceStatusResponseModel) {
        if (responseModel.getResourceStatusData().getVideoStatus() == AppConstants.YesNoFlag.YES.value) {
            val youtubeKey = responseModel.getYoutubeKey()
            if (!TextUtils.isEmpty(youtubeKey)) {
                val deeplinkModel = DeeplinkModel()
                // The deeplink handler routes on the screen name; the three params carry the key,
                // the player type and a "false" flag.
                deeplinkModel.screen = "UTIL_VIDEO"
                deeplinkModel.paramOne = youtubeKey
                deeplinkModel.paramTwo = NumberFormatter.VideoType.YOUTUBE_HTML.type
                deeplinkModel.paramThree = "false"
                DeeplinkHandler.openDeeplink(this@FreeResourcesActivity, deeplinkModel, null)
            }
        } else if (!TextUtils.isEmpty(responseModel.getMessage())) {
            showToast(responseModel.getMessage())
        } else {
            showToast(R.string.inactive_resource_fallback_message)
        }
    }

    private fun setupViewPager() {
        // Tabs are added in first, second, third order, skipping any the view model has not set.
        pagerAdapter = TabsPagerAdapter(supportFragmentManager)

        val tabsList = ArrayList<StudyMaterialTabModel>()
        viewModel.getFirstTab()?.let {
            tabsList.add(it)
        }
        viewModel.getSecondTab()?.let {
            tabsList.add(it)
        }
        viewModel.getThirdTab()?.let {
            tabsList.add(it)
        }

        // Destructures each tab model into its key, which picks the fragment type, and its label,
        // which is the tab title.
        for ((tabKey, tabLabel) in tabsList) {
            val itemId = pagerAdapter.getItemIdForTag(tabKey)
            // Reuse a fragment the fragment manager already restored for this tab
            var fragment = TabsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, itemId)
            // A restored fragment goes into its field too, so the tag picker's result reaches it.
            when (fragment) {
                is StudyMaterialFragment -> studyMaterialFragment = fragment
                is ResourcesFragment -> resourcesFragment = fragment
                is FreeTestFragment -> freeTestFragment = fragment
            }
            // A new fragment is created only when nothing was restored and the key is known.
            if (fragment == null && tabKey != null) {
                when (tabKey) {
                    "studyMaterial" -> {
                        studyMaterialFragment = StudyMaterialFragment.newInstance(viewModel.isShowCategory())
                        fragment = studyMaterialFragment
                    }

                    "video" -> {
                        resourcesFragment = ResourcesFragment.newInstance(null, null, true, 0, viewModel.isShowCategory())
                        fragment = resourcesFragment
                    }

                    "test" -> {
                        freeTestFragment = FreeTestFragment.newInstance(null, viewModel.isShowCategory())
                        fragment = freeTestFragment
                    }
                }
            }
            pagerAdapter.addFragment(fragment, tabLabel)
        }

        binding.viewPager.adapter = pagerAdapter
        // Sets the limit to the page count so every tab's fragment stays alive while off-screen.
        binding.viewPager.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Loads a page lazily the first time it is selected; later selections skip it
                // while isDataLoaded is true.
                val fragment = pagerAdapter.getItem(position) as BaseFragment
                fragment.let {
                    if (!it.isDataLoaded()) {
                        it.loadData()
                    }
                }
            }

            override fun onPageScrolled(pos: Int, offset: Float, offsetPix: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // Reads the title from the view model, so calling this again repaints it after state
        // changes.
        supportActionBar?.setTitle(viewModel.getToolbarTitle())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        // Observers are attached before the pager is built, and the toolbar is set before its
        // title is read.
        observeViewModel()
        setupToolbar()
        setupViewPager()
    }

    /**
     * Loads only the tabs' fragments that are attached, shown (the resumed page) and still empty.
     * A page restored after a rotation resumes before its window shows it, so isVisible would skip it.
     */
    override fun refreshVisibleFragments() {
        if (::resourcesFragment.isInitialized) {
            if (resourcesFragment.isAdded && resourcesFragment.isResumed && !resourcesFragment.isDataLoaded()) {
                resourcesFragment.loadData()
            }
        }

        if (::studyMaterialFragment.isInitialized) {
            if (studyMaterialFragment.isAdded && studyMaterialFragment.isResumed && !studyMaterialFragment.isDataLoaded()) {
                studyMaterialFragment.loadData()
            }
        }

        if (::freeTestFragment.isInitialized) {
            if (freeTestFragment.isAdded && freeTestFragment.isResumed && !freeTestFragment.isDataLoaded()) {
                freeTestFragment.loadData()
            }
        }
    }

    /**
     * Replaces the view model's tags with the picker's list, which is null if the result has none.
     * It then pushes them to the study material and video fragments and refreshes both; the test
     * fragment is not updated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1234 && resultCode == RESULT_OK) {
            viewModel.setTagsList(data?.getParcelableArrayListExtra<NameId>("PARAM_ITEMS"))
            setupToolbar()

            if (::studyMaterialFragment.isInitialized) {
            viewModel.getTagsList()?.let {
                studyMaterialFragment.updateSelectedTags(it)
            }
            studyMaterialFragment.refreshResources()
            }

            if (::resourcesFragment.isInitialized) {
            viewModel.getTagsList()?.let {
                resourcesFragment.updateSelectedTags(it)
            }
            resourcesFragment.refreshResources()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before anything touches binding views.
        binding = ActivityFreeResourcesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Order matters: the view model must exist, handleDeeplink fills it, the pager reads its
        // tabs, then the initial tab and any requested video are handled.
        initViewModel()
        handleDeeplink()
        initViews()
        selectInitialTab()
        openVideoIfRequested()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The filter item appears only when categories are enabled; true is returned either way.
        if (viewModel.isShowCategory()) {
            menuInflater.inflate(R.menu.menu_single_option, menu)
            val filterMenuItem = menu.findItem(R.id.option_1)
            filterMenuItem.title = ""
            // The red-dot icon marks that at least one tag is selected.
            if (hasSelectedTags()) {
                filterMenuItem.icon = ContextCompat.getDrawable(
                    this@FreeResourcesActivity,
                    R.drawable.ic_filter_red_dot_color_white_22dp
                )
            } else {
                filterMenuItem.icon = ContextCompat.getDrawable(
                    this@FreeResourcesActivity,
                    R.drawable.ic_filter_color_white_20dp
                )
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else if (item.itemId == R.id.option_1) {
            // The tags arrive through the tags observer, which then opens the picker.
            viewModel.fetchTags()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object Launcher {
        const val PARAM_TAB_NAME = "PARAM_TAB_NAME"
        const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"

        /**
         * Always tags the launch with source SCREEN_MATERIAL, so handleDeeplink builds the two
         * fixed tabs; null tab name or video id just means no initial tab and no video.
         */
        fun start(context: Context, tabName: String?, videoId: String?) {
            val starter = Intent(context, FreeResourcesActivity::class.java).also {
                it.putExtra("DEEPLINK_SOURCE", "SCREEN_MATERIAL")
                it.putExtra(PARAM_TAB_NAME, tabName)
                it.putExtra(PARAM_VIDEO_ID, videoId)
            }
            context.startActivity(starter)
        }
    }

    /**
     * No reaction is needed when a fragment reports a tab selection change.
     */
    override fun onTabSelectedChanged(selected: Boolean) {}

    /**
     * Lets the user swipe between pages.
     */
    override fun isSwipeEnabled(): Boolean = true

    private fun handleDeeplink() {
        // Sets a default title that a non-blank DEEPLINK_TOOLBAR_NAME replaces.
        viewModel.setToolbarTitle(getString(R.string.study_material))

        if (ViewUtils.hasText(intent.getStringExtra("DEEPLINK_TOOLBAR_NAME"))) {
            viewModel.setToolbarTitle(intent.getStringExtra("DEEPLINK_TOOLBAR_NAME"))
        }
        // With no source extra, no tabs or source are stored at all.
        intent.getStringExtra("DEEPLINK_SOURCE")?.let {
            viewModel.setSource(it)
            when (it) {
                "SCREEN_MATERIAL_V2" -> {

                    // The first tab's JSON is used only when it has text, while the second and
                    // third are parsed whenever the extra is present.
                    if (ViewUtils.hasText(intent.getStringExtra("DEEPLINK_FIRST_TAB_DETAILS"))) {
                        viewModel.setFirstTab(
                            Gson().fromJson(
                                intent.getStringExtra("DEEPLINK_FIRST_TAB_DETAILS"),
                                StudyMaterialTabModel::class.java
                            )
                        )
                    }

                    intent.getStringExtra("DEEPLINK_SECOND_TAB_DETAILS")?.let { secondTab ->
                        viewModel.setSecondTab(
                            Gson().fromJson(
                                secondTab,
                                StudyMaterialTabModel::class.java
                            )
                        )
                    }

                    intent.getStringExtra("DEEPLINK_THIRD_TAB_DETAILS")?.let { thirdTab ->
                        viewModel.setThirdTab(
                            Gson().fromJson(
                                thirdTab,
                                StudyMaterialTabModel::class.java
                            )
                        )
                    }

                    // The flag changes only when the extra exists; otherwise the view model keeps
                    // its current value.
                    if (intent.hasExtra("DEEPLINK_TO_SHOW_CATEGORY")) {
                        viewModel.setShowCategory(intent.getBooleanExtra("DEEPLINK_TO_SHOW_CATEGORY", false))
                    }

                    // No tab given by the deeplink: fall back to study material and video tabs
                    if (viewModel.getFirstTab() == null && viewModel.getSecondTab() == null && viewModel.getThirdTab() == null) {

                        viewModel.setFirstTab(
                            StudyMaterialTabModel(
                                "studyMaterial",
                                "STUDY MATERIAL"
                            )
                        )
                        // Uppercasing with Locale.ROOT yields "VIDEO" on every device locale.
                        viewModel.setSecondTab(StudyMaterialTabModel("video", "video".uppercase(Locale.ROOT)))
                    }


                }

                "SCREEN_MATERIAL" -> {
                    // A non-empty TAB_INTER_CHANGED puts the video tab first; each key stays
                    // paired with its own name extra, falling back to a default label.
                    if (ViewUtils.isNotNullAndEmpty(intent.getStringExtra("TAB_INTER_CHANGED"))) {
                        viewModel.setFirstTab(
                            StudyMaterialTabModel(
                                "video",
                                intent.getStringExtra(
                                    "DEEPLINK_SECOND_TAB_NAME"
                                )
                                    ?: "video".uppercase(Locale.ROOT)
                            )
                        )
                        viewModel.setSecondTab(
                            StudyMaterialTabModel(
                                "studyMaterial",
                                intent.getStringExtra(
                                    "DEEPLINK_FIRST_TAB_NAME"
                                )
                                    ?: "STUDY MATERIAL"
                            )
                        )
                    } else {
                        viewModel.setFirstTab(
                            StudyMaterialTabModel(
                                "studyMaterial",
                                intent.getStringExtra(
                                    "DEEPLINK_FIRST_TAB_NAME"
                                )
                                    ?: "STUDY MATERIAL"
                            )
                        )
                        viewModel.setSecondTab(
                            StudyMaterialTabModel(
                                "video",
                                intent.getStringExtra(
                                    "DEEPLINK_SECOND_TAB_NAME"
                                )
                                    ?: "video".uppercase(Locale.ROOT)
                            )
                        )
                    }
                }

                else -> finish()
            }
        }
    }
}

/*
 * Runs the student home screen: a bottom navigation bar and a ViewPager whose pages are tab
 * fragments built from a server tab list, plus a sticky course card that can start a course
 * checkout. onCreate builds the binding and view model, asks the view model for its initial data,
 * reads the launch intent, then attaches observers, and those observers drive everything else: tab
 * setup, batch joining, dialogs and payment. Checkout runs in a chain: handleCourseCheckout parses
 * the course, then the coupon is applied or skipped, gateways load, a method is picked or
 * defaulted, a cart is created, payment is opened, and handlePaymentResult routes to the
 * completion or error URL. The steps share state through fields such as recentCourseInfo,
 * redemptionId, couponCode, dataCart and the two checkout deeplinks, so each step reads what the
 * step before it stored. Lifecycle callbacks broadcast player pause, resume and stop events on the
 * application's rx bus.
 */
package co.valmera.app.ui.student.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.analytics.attribution.tracking.Analytics
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.events.AnalyticsEvent
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonDataModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.dynamiccards.revampModels.RecentCourseInfoCardModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.databinding.ActivityHomeBinding
import co.valmera.app.ui.base.ApiErrorWrapper
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.batch.list.student.BatchesFragment
import co.valmera.app.ui.common.EmptyFragment
import co.valmera.app.ui.common.appSharability.data.AnalyticsEventData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.home.GrowFragment
import co.valmera.app.ui.common.home.HomeTabContract
import co.valmera.app.ui.common.home.HomeTabListener
import co.valmera.app.ui.common.home.payment.PaymentMethodBottomSheet
import co.valmera.app.ui.common.oldstore.OldStoreFragment
import co.valmera.app.ui.common.profile.ProfileFragment
import co.valmera.app.ui.common.profile.courses.CourseListFragment
import co.valmera.app.ui.common.profile.search.SearchableFragment
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.shared.dialog.BatchSearchDialog
import co.valmera.app.ui.common.shared.listener.SearchListener
import co.valmera.app.ui.common.shared.pager.TabsPagerAdapter
import co.valmera.app.ui.common.sharing.ToolbarCallback
import co.valmera.app.ui.common.sharing.dialog.AppSharingDialog
import co.valmera.app.ui.common.store.StoreFragment
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppLogger
import co.valmera.app.utils.CrashReporter
import co.valmera.app.utils.DeeplinkHandler
import co.valmera.app.utils.ViewHelper
import co.valmera.app.utils.events.CartRefreshEvent
import co.valmera.app.utils.events.PlayerActionEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import org.json.JSONObject
import q.a.c_2
import java.util.Locale

/**
 * Hosted fragments call back through the listener interfaces implemented here. Several overrides
 * below (toggleSearch, onSearchTextChanged, isChatsTabSelected, refreshCurrentTab) act only on the
 * fragment currently shown in the pager, found by its position.
 */
class StudentHomeActivity : BaseHomeActivity(), BatchesFragment.BatchesFragmentListener,
    TimeTableFragment.TimeTableListener, ChatsListFragment.ChatsListListener,
    CourseListFragment.CourseListFragmentListener, SearchableFragment.SearchableFragmentListener,
    ProfileFragment.ProfileFragmentListener, ToolbarCallback, HomeTabListener, HomeTabContract {

    /**
     * Set first thing in onCreate. It is also handed out through getHomeBinding and read by the
     * icon targets, so nothing may touch it before onCreate runs.
     */
    lateinit var binding: ActivityHomeBinding

    /**
     * Assigned in setupViewModel, which onCreate calls before fetchInitialData and before any
     * observer is attached; both of those need it.
     */
    lateinit var studentHomeViewModel: StudentHomeViewModel

    /**
     * True only while the sticky card holds content. showStickyCard sets it; a fetch error, a
     * dismissal or a successful payment clears it. onPageSelected combines it with the current
     * page to decide whether the card shows.
     */
    private var isStickyCardVisible: Boolean = false
    /**
     * Passed to BatchesFragment.newInstance only when that fragment is first created in setupTabs,
     * so it must be set (for example by handleNotificationIntent) before the tabs are built to
     * take effect.
     */
    var batchCode: String? = null
    /**
     * Screen key of the tab to jump to. selectTabForScreen matches it against each tab's screen
     * ignoring case. It is set from the intent, from notification data, or to SCREEN_HOME when
     * batch access fails.
     */
    var screenName: String? = null
    /**
     * Handed to ChatsListFragment.newInstance when the chats tab fragment is created. Setting it
     * later does not reach an existing fragment.
     */
    var pendingChatMessage: DbMessage? = null
    /**
     * Holds at most five tabs (setupBottomTabs trims the list). A tab's index here is also its
     * pager position and its bottom menu item id, and the nav listener depends on that.
     */
    private var bottomTabs: ArrayList<BottomTabs>? = null
    /**
     * Position of the last selected page. onPageSelected reads it to restore the previous tab's
     * unselected icon before overwriting it with the new position.
     */
    private var selectedTabIndex = 0
    /**
     * Course being bought, parsed from a deeplink's paramFour JSON. It supplies the course list,
     * amount, coupon and delivery data for createCart, the payment intent extras and the sticky
     * card analytics.
     */
    private var recentCourseInfo: RecentCourseInfoCardModel? = null
    /**
     * Filled from a successful coupon apply. When recentCourseInfo carries a coupon,
     * onPaymentGatewaysLoaded cancels the checkout unless this is non-empty.
     */
    var redemptionId: String? = null
    /**
     * Coupon taken from the checkout deeplink's paramFive. clearPendingCoupon releases it only
     * when recentCourseInfo also has a non-empty coupon.
     */
    private var couponCode: String? = null
    /**
     * Taken from the checkout deeplink's paramThree and passed as the first argument of
     * createCart.
     */
    private var paymentReturnTag: String? = null
    /**
     * Opened by onPaymentCancelled whenever a checkout step fails or is rejected. It stays null
     * when the sticky card has no cta deeplink.
     */
    private var cancelDeeplink: DeeplinkModel? = null
    /**
     * Kept so the coupon observer can call fetchPaymentGateways with it after the coupon apply
     * call returns.
     */
    private var checkoutDeeplink: DeeplinkModel? = null
    /**
     * Last cart created. handlePaymentResult reads its completeUrl or errorUrl, so it must stay
     * set until the payment screen returns.
     */
    private var dataCart: DataCart? = null
    /**
     * Falls back to "default" when the intent has no LAST_FUNNEL_ACTION. It is sent with the store
     * funnel event when the store tab is selected.
     */
    private var funnelAction: String? = "default"


    /**
     * Registered as a property initializer, so the registration happens during construction,
     * before the activity starts, as the Activity Result API requires. Every result from
     * CommonOnlinePayActivity arrives in handlePaymentResult.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handlePaymentResult(result)
    }

    /**
     * The order of steps matters: the binding must exist before listeners are set, and the view
     * model before data is fetched or observed. fetchInitialData runs before the observers are
     * attached; LiveData hands its latest value to an observer once that observer becomes active,
     * so results that are already posted still arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The floating button opens the batch code dialog with no prefilled code.
        binding.fabAction.setOnClickListener { showBatchCodeDialog(null) }
        setupViewModel()
        initToolbar()
        studentHomeViewModel.fetchInitialData()
        handleIntentExtras()
        setupObservers()
    }

    /**
     * Every observer is bound to this activity's lifecycle. The usual pattern is LOADING shows the
     * loader if one is not already up, and SUCCESS or ERROR hides it before the result is acted
     * on.
     */
    private fun setupObservers() {
        studentHomeViewModel.bottomTabsLiveData.observe(this) {
            when (it.status) {
                // The isLoading check keeps a second loader from stacking on one that another
                // request already showed.
                ResourceStatus.LOADING -> if (!isLoading()) showLoading()
                ResourceStatus.SUCCESS -> setupBottomTabs(it.data as BottomTabsResponse?)
                ResourceStatus.ERROR -> hideLoading()
                else -> {}
            }
        }
        // Only a true value acts, and showCategoryIfNeeded also checks the application flag, so
        // the category screen opens at most once per time the flag is set.
        studentHomeViewModel.openCategoryLiveData.observe(this) {
            if (it == true) showCategoryIfNeeded()
        }
        // Results that are not valid are ignored, leaving the toolbar as it is.
        studentHomeViewModel.toolbarItemsLiveData.observe(this) {
            if (it.isValid) {
                val items = it.data as ArrayList<ToolbarItem>?
                onToolbarItemsLoaded(items)
            }
        }
        studentHomeViewModel.appSharingLiveData.observe(this) {
            if (it.isValid) {
                val appSharingData = it.data as AppSharingData?
                showSharingDialog(appSharingData)
            }
        }
        // On success the data is a string turned into an int: 0 opens batch details, and any other
        // value selects the home tab. On error, 400 shows the message, 404 reopens the batch code
        // dialog prefilled with the string in data, and any other code shows the message and falls
        // back to SCREEN_HOME.
        studentHomeViewModel.batchAccessLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> if (!isLoading()) showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    (it.data as String?)?.let { responseData ->
                        handleNotificationTab(responseData.toInt())
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    it.error?.let { throwable ->
                        (throwable as ApiErrorWrapper).exception?.let { apiError ->
                            when (apiError.statusCode) {
                                400 -> {
                                    showError(apiError.errorMessage)
                                }
                                404 -> {
                                    val batchCode = it.data as String?
                                    if (batchCode != null) {
                                        showBatchCodeDialog(batchCode)
                                    }
                                }
                                else -> {
                                    showError(apiError.errorMessage)
                                    // screenName must be set before selectTabAfterLayout, because
                                    // the posted selection reads it when it runs, not when it is
                                    // posted.
                                    screenName = "SCREEN_HOME"
                                    selectTabAfterLayout()
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
        // The error branch uses a safe cast, so an error that is not an ApiErrorWrapper produces a
        // toast with a null message.
        studentHomeViewModel.joinBatchLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> showToast((it.data as BaseResponseModel?)?.message)
                ResourceStatus.ERROR -> showToast((it.error as? ApiErrorWrapper)?.exception?.errorMessage)
                else -> {}
            }
        }
        // Only SUCCESS acts; showFeedbackIfNeeded then checks the application flag before opening
        // anything.
        studentHomeViewModel.openFeedbackLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    showFeedbackIfNeeded()
                }
                else -> {}
            }
        }
        // The sticky card is requested here, and the flag is reset so no card counts as visible
        // until a response with data arrives.
        studentHomeViewModel.fetchStickyCard()
        isStickyCardVisible = false
        studentHomeViewModel.stickyCardLiveData.observe(this) {

            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    // The card is hidden and the flag cleared on every success first;
                    // showStickyCard then shows it again only when the response holds data. An
                    // empty response therefore leaves the card hidden.
                    binding.stickyCard.clRoot.visibility = View.GONE
                    isStickyCardVisible =
                        false
                    if ((it.data as DynamicCardCommonResponseModel?)?.data != null)
                        showStickyCard((it.data as DynamicCardCommonResponseModel).data)
                }
                ResourceStatus.ERROR -> {
                    binding.stickyCard.clRoot.visibility = View.GONE
                    isStickyCardVisible =
                        false
                }
                else -> {}
            }
        }
        // The toast appears only when the server sent a non-empty message; the card is hidden
        // either way.
        studentHomeViewModel.stickyCardDismissLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    isStickyCardVisible =
                        false
                    if (ViewUtils.isNotNullAndEmpty((it.data as BaseResponseModel?)?.message))
                        showToast((it.data as BaseResponseModel?)?.message)
                    binding.stickyCard.clRoot.visibility = View.GONE
                }
                else -> {}
            }
        }
        // A non-null errors list on success means the coupon was rejected: the first error's
        // message is shown and the checkout is cancelled. With no errors list, the redemption id
        // is stored and gateways are fetched for the saved checkoutDeeplink, which continues in
        // the gateway observer.
        studentHomeViewModel.couponApplyLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    if (!isLoading()) showLoading()
                }
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    (it.data as CourseCouponApplyModel?)?.errors?.let { errorList ->
                        val error = errorList[0].message

                        if (ViewUtils.isNotNullAndEmpty(error))
                            showToast(error)

                        onPaymentCancelled()
                    } ?: run {
                        redemptionId =
                            (it.data as CourseCouponApplyModel?)?.data?.redemptionId
                        studentHomeViewModel.fetchPaymentGateways(checkoutDeeplink)
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    onPaymentCancelled()
                    if (it.error is ApiErrorWrapper) {
                        val error = (it.error as ApiErrorWrapper).exception
                        if (error != null)
                            showToast(error.errorMessage)
                    }
                }
                else -> {}
            }
        }

        // On success the gateways go to onPaymentGatewaysLoaded. On error the checkout is
        // cancelled, which releases the coupon and opens the cancel deeplink, and then the API
        // message is shown.
        studentHomeViewModel.paymentGatewaysLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    if (!isLoading()) showLoading()
                }
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    onPaymentGatewaysLoaded(it.data as GatewaysPayloadData?)
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    onPaymentCancelled()
                    if (it.error is ApiErrorWrapper) {
                        val error = (it.error as ApiErrorWrapper).exception
                        if (error != null)
                            showToast(error.errorMessage)
                    }
                }
                else -> {}
            }
        }

        // Releasing a coupon has no follow-up step; only an API error message is shown to the
        // user.
        studentHomeViewModel.couponReleaseLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> hideLoading()
                ResourceStatus.ERROR -> {
                    hideLoading()
                    if (it.error is ApiErrorWrapper) {
                        val error = (it.error as ApiErrorWrapper).exception
                        if (error != null)
                            showToast(error.errorMessage)
                    }
                }
                else -> {}
            }
        }

        // On success the cart is stored and any pending coupon released, then the route is chosen
        // by gatewayCode. The two deeplink gateways open the cart's deeplink, and every other
        // code, including null, opens the in-app payment screen. On error, 400 runs
        // onPaymentCancelled; any other status shows the message and releases the coupon.
        studentHomeViewModel.cartLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> if (!isLoading()) showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    dataCart = resource.data as DataCart?
                    clearPendingCoupon()
                    when (dataCart?.gatewayCode) {
                        AppConstants.PaymentGateway.RAZORPAY.value -> openOnlinePayment(dataCart)
                        AppConstants.PaymentGateway.TAZAPAY.value -> {
                            dataCart?.deepLink?.let { deeplink ->
                                DeeplinkHandler.openDeeplink(
                                    this,
                                    deeplink,
                                    studentHomeViewModel.currentUser.type
                                )
                            }
                        }
                        AppConstants.PaymentGateway.RAPIDPAY.value -> {
                            dataCart?.deepLink?.let { deeplink ->
                                DeeplinkHandler.openDeeplink(
                                    this,
                                    deeplink,
                                    studentHomeViewModel.currentUser.type
                                )
                            }
                        }
                        else -> openOnlinePayment(dataCart)
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    if (resource.error is ApiErrorWrapper) {
                        val error = (resource.error as ApiErrorWrapper).exception
                        error?.let { apiError ->
                            if (apiError.statusCode == 400) {
                                onPaymentCancelled()
                            } else {
                                showToast(apiError.errorMessage)
                                clearPendingCoupon()
                            }
                        }
                    }
                }
                else -> {}
            }
        }

    }

    /**
     * A socket event counts as a chat message when both its context and its type match, ignoring
     * case. The chats tab then gets its badge, but only if that tab exists and is not the one
     * being shown.
     */
    override fun onSocketEvent(gse: GlobalSocketEvent) {
        super.onSocketEvent(gse)

        when {
            (gse.context?.equals("chat", true) == true &&
                    gse.type?.equals("message", true) == true) -> {
                bottomTabs?.let {
                    val chatsTabPosition = getTabPosition("SCREEN_CHATS", it)
                    if (ViewUtils.isValidPosition(chatsTabPosition)) {
                        if (chatsTabPosition?.toInt() != selectedTabIndex) {
                            chatsTabPosition?.let { tabPosition ->
                                setTabHighlighted(
                                    tabPosition,
                                    true
                                )
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Material BottomNavigationView allows at most five items, so longer tab lists are cut to
     * their first five. For example, seven tabs keep indices 0 to 4. The sublist is copied into a
     * new ArrayList because setupTabs takes that type. A null response or a null tab list leaves
     * the tabs unbuilt.
     */
    private fun setupBottomTabs(it: BottomTabsResponse?) {
        hideLoading()
        if (it != null) {
            it.data?.tabs?.let { tabs ->
                if (ViewUtils.isGreaterThan(tabs.size, 5)) {
                    setupTabs(
                        ArrayList(tabs.subList(0, 5)),
                        it.data?.subscription
                    )
                } else {
                    setupTabs(
                        tabs,
                        it.data?.subscription
                    )
                }
            }
        }
    }

    /**
     * The application flag is cleared before the screen starts, so a redelivered true value does
     * not open the category screen twice.
     */
    private fun showCategoryIfNeeded() {
        if ((application as ValmeraApplication).shouldOpenCategory) {
            (application as ValmeraApplication).shouldOpenCategory = false
            startActivity(
                Intent(
                    activityContext,
                    CategoryActivity::class.java
                ).putExtra("IS_FROM_STUDENT", true)
            )
        }
    }

    /**
     * The flag is cleared first, so the feedback screen opens once for each time the flag is set.
     */
    private fun showFeedbackIfNeeded() {
        if ((application as ValmeraApplication).shouldOpenFeedback) {
            (application as ValmeraApplication).shouldOpenFeedback = false
            startActivity(Intent(activityContext, FeedbackActivity::class.java))
        }
    }

    /**
     * For each tab, setupTabs reuses a fragment the FragmentManager already holds for that pager
     * slot (as after recreation), or else builds one. Fragments and titles go to the pager adapter
     * in tab order, so pager position equals tab index. Menu items get the tab index as their id,
     * and the pager, tab layout, listeners and floating button are wired after that.
     */
    private fun setupTabs(tabs: ArrayList<BottomTabs>, paywallComponent: FixedModel?) {
        bottomTabs = tabs
        val menu = binding.bottomView.menu
        for (tabIndex in tabs.indices) {
            // Reusing an existing fragment keeps its state and avoids a second instance in the
            // same slot.
            var fragment: Fragment? = TabsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPagerHome.id,
                tabIndex
            )

            if (fragment == null) {
                // SCREEN_GROW and SCREEN_HOME both get a GrowFragment. The store fragment's flag
                // is true unless it is the first tab. Any screen key not listed gets an
                // EmptyFragment, so the positions still line up.
                fragment = when (tabs[tabIndex].screen) {

                    "SCREEN_BATCHES" -> BatchesFragment.newInstance(batchCode, screenName)

                    "SCREEN_PROFILE" -> ProfileFragment.newInstance(
                        studentHomeViewModel.currentUser.id,
                        ""
                    )

                    "SCREEN_TIMETABLE" -> TimeTableFragment.newInstance()

                    "SCREEN_REPORTS" -> StudentDashboardFragment.newInstance()

                    "SCREEN_STORE_OLD" -> OldStoreFragment.newInstance("")

                    "SCREEN_CHATS" -> ChatsListFragment.newInstance(pendingChatMessage)

                    "SCREEN_STORE" -> StoreFragment.newInstance(tabs[tabIndex].query, tabIndex != 0)

                    "SCREEN_GROW", "SCREEN_HOME" ->
                        GrowFragment.newInstance(tabs[tabIndex].query, paywallComponent, false, tabs[tabIndex].screen)

                    else -> EmptyFragment()
                }
            }
            // The adapter finds pages later by this name (positionOf), so two tabs with the same
            // name resolve to one position.
            pagerAdapter.addFragment(fragment, tabs[tabIndex].name)

            // This guard caps the menu at five items even if more tabs reach this loop.
            if (menu.size() < 5) {
                // The item id is the tab index, and the nav listener uses that id to index
                // bottomTabs.
                menu.add(0, tabIndex, 0, tabs[tabIndex].name).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // the first tab starts out selected, so it shows its selected icon
                loadTabIcon(
                    if (menu.size() == 1) tabs[tabIndex].selectedImageUrl else tabs[tabIndex].imageUrl,
                    tabIndex
                )
                // Posted: each menu.add rebuilds the item views, so the badge goes on once all items exist.
                if (tabs[tabIndex].isNew() == AppConstants.YesNoFlag.YES.value) binding.bottomView.post {
                    // The menu view is taken as the bar's first child. If the cast fails, group is
                    // null and no badge is added. Child order matches tabIndex because items are
                    // added in order.
                    val group: ViewGroup? = binding.bottomView.getChildAt(0) as? BottomNavigationMenuView
                    val badgeView = LayoutInflater.from(this)
                        .inflate(R.layout.view_new_badge, group, false)
                    (group?.getChildAt(tabIndex) as? BottomNavigationItemView)?.addView(badgeView)
                }
                // A tab marked as highlighted starts with its green badge showing.
                if (ViewUtils.isTrue(tabs[tabIndex].isHighlighted())) {
                    highlightTabBadge(tabs[tabIndex])
                }
            }
        }
        binding.viewPagerHome.adapter = pagerAdapter
        // Every page is kept alive off screen; with five tabs the limit is five, so switching tabs
        // never destroys a fragment.
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)

        setupTabListeners()
        // Only the batches page needs the floating button on first show; batchFabFlag hides it for
        // some users.
        bottomTabs?.let {
            if (it[binding.viewPagerHome.currentItem].screen == "SCREEN_BATCHES") {
                if (ViewUtils.isTrue(studentHomeViewModel.dataManager.batchFabFlag)) binding.fabAction.hide()
                else binding.fabAction.show()
            }
        }

        // The first visible page loads its data right away. A failure is logged rather than
        // crashing the tab setup.
        try {
            (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as? BaseFragment)?.loadData()
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    /**
     * batchCode pre-fills the dialog's input; the floating button passes null for an empty field.
     */
    private fun showBatchCodeDialog(batchCode: String?) {
        val batchSearchDialog = BatchSearchDialog.newInstance(
            getString(R.string.enter_batch_code),
            getString(R.string.cancel),
            getString(R.string.ok),
            getString(R.string.fragment_overview_id_tv_batch_code_text),
            false,
            batchCode
        )
        batchSearchDialog.setListener(object : SearchListener {
            override fun onNegativeClick(text: String) {
                batchSearchDialog.setInputText("")
                batchSearchDialog.dismiss()
            }

            // Empty input is ignored and the dialog stays open. Entered codes are lowercased with
            // the default locale before joinBatch, and the result arrives in joinBatchLiveData.
            override fun onPositiveClick(text: String) {
                if (text.isNotEmpty()) {
                    batchSearchDialog.setInputText("")
                    hideKeyboard()
                    studentHomeViewModel.joinBatch(text.lowercase(Locale.getDefault()))
                    batchSearchDialog.dismiss()
                }
            }
        })
        batchSearchDialog.show(supportFragmentManager, BatchSearchDialog.TAG)
    }

    /**
     * All cart fields come from recentCourseInfo and redemptionId, which must be set before this
     * runs. The organization color is sent without its hash, so "#1A2B3C" becomes "1A2B3C", and it
     * becomes null when no color is set. The result arrives in cartLiveData.
     */
    private fun callPaymentGateway(gatewayCode: String?, methodCode: String?) {
        studentHomeViewModel.createCart(
            paymentReturnTag,
            gatewayCode,
            recentCourseInfo?.courseList,
            redemptionId,
            recentCourseInfo?.currentAmount,
            recentCourseInfo?.couponCode,
            recentCourseInfo?.isCouponApplied(),
            recentCourseInfo?.deliveryAddressId,
            recentCourseInfo?.returnUrl,
            null,
            null,
            methodCode,
            studentHomeViewModel.dataManager.orgColorCode?.replace("#", "")
        )
    }

    /**
     * ViewModelProvider returns the same view model for this activity across configuration
     * changes, so observers reattach to existing data.
     */
    private fun setupViewModel() {
        studentHomeViewModel = ViewModelProvider(this, viewModelFactory)[StudentHomeViewModel::class.java]
        activityComponent.inject(this)
    }

    /**
     * OPEN_BATCH_REQUEST opens the batch dialog prefilled with its value. A SCREEN_MATERIAL
     * activity name, matched ignoring case, opens the free resources screen with the tab and video
     * id from the intent.
     */
    private fun handleIntentExtras() {
        if (intent.hasExtra("OPEN_BATCH_REQUEST")) {
            try {
                showBatchCodeDialog(intent.getStringExtra("OPEN_BATCH_REQUEST"))
            } catch (ex: Exception) {
                CrashReporter.logException(ex)
            }
        }
        val activityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        funnelAction = intent.getStringExtra("LAST_FUNNEL_ACTION")
        if (funnelAction.isNullOrEmpty()) {
            funnelAction = "default"
        }
        activityName?.let {
            if (activityName.equals("SCREEN_MATERIAL", true)) {
                FreeResourcesActivity.start(
                    this,
                    intent.getStringExtra("PARAM_TAB_NAME"),
                    intent.getStringExtra("PARAM_VIDEO_ID")
                )
            }
        }
    }

    /**
     * The nav listener is installed before setSelectedItemId, so selecting the saved index runs it
     * and moves the pager. When the pager already sits past page zero, as after a restore,
     * onPageSelected is called by hand because the page change listener was added after that page
     * was set.
     */
    private fun setupTabListeners() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        if (screenName != null) {
            selectTabAfterLayout()
            // A batch code in the intent is checked only when a target screen is set; the check's
            // answer arrives in batchAccessLiveData.
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                if (ViewUtils.isNotNullAndEmpty(batchCode)) {
                    studentHomeViewModel.checkBatchAccess(batchCode)
                }
            }
        }
        binding.bottomView.setOnNavigationItemSelectedListener(onBottomNavItemSelectedListener)
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }
        // The item id equals the tab index, so this selects the tab at selectedTabIndex.
        binding.bottomView.setSelectedItemId(selectedTabIndex)
    }

    /**
     * The item id indexes bottomTabs, and the pager position is found by that tab's name. The
     * selected icon is looked up by title, so with duplicate names the first match's icon is used.
     * Store selections send one funnel event and two analytics events. Returning true marks the
     * item as selected.
     */
    private val onBottomNavItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            binding.viewPagerHome.setCurrentItem(
                pagerAdapter.positionOf(bottomTabs?.get(item.itemId)?.name),
                true
            )
            bottomTabs?.find {
                it.name == item.title
            }?.selectedImageUrl?.let { selectedImageUrl ->
                loadTabIcon(selectedImageUrl, item.itemId)
            }
            bottomTabs?.get(item.itemId)?.screen?.let {
                if (it == "SCREEN_STORE") {
                    trackStoreVisit("visited_store")
                    studentHomeViewModel.logFunnelEvent(
                        AnalyticsEvent.STORE_OVERVIEW.eventId,
                        null,
                        null,
                        null,
                        funnelAction
                    )
                    val eventMap = HashMap<String, Any>()
                    AnalyticsTracker.logEvent(
                        "store_icon_click",
                        eventMap,
                        this
                    )
                }
            }
            return@OnNavigationItemSelectedListener true
        }

    /**
     * Only the visited_store event is sent; any other name does nothing.
     */
    private fun trackStoreVisit(event: String) {
        if (event == "visited_store") {
            Analytics.trackEvent(this, "visited_store", null)
        }
    }

    /**
     * Each page selection restores the old icon, records the new index, resets the chat and
     * timetable fragments and updates the toolbar. It pauses the player unless the page is a
     * GrowFragment, clears the new tab's badge, and sets card and floating button visibility per
     * fragment type. Data loads lazily on the first visit.
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            @SuppressLint("RestrictedApi")
            override fun onPageSelected(position: Int) {
                // the previously selected tab goes back to its unselected icon
                bottomTabs?.let {
                    loadTabIcon(it[selectedTabIndex].imageUrl, selectedTabIndex)
                }

                selectedTabIndex = position
                refreshTabFragments()
                updateToolbar()

                val currentFragment = pagerAdapter.getItem(position) as BaseFragment

                if (currentFragment !is GrowFragment) {
                    (activityContext.applicationContext as ValmeraApplication).rxBus
                        .send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
                }

                setTabHighlighted(selectedTabIndex, false)

                // For example, the card shows on the chats page when the flag is true, but is
                // always hidden on the batches page.
                binding.stickyCard.clRoot.visibility =
                    ViewUtils.toVisibility(isStickyCardVisible && currentFragment !is BatchesFragment)

                // Fragment types not listed here leave the floating button as it was.
                when (currentFragment) {
                    is BatchesFragment -> {
                        if (ViewUtils.isTrue(studentHomeViewModel.dataManager.batchFabFlag)) binding.fabAction.hide()
                        else binding.fabAction.show()
                    }
                    is ChatsListFragment -> {
                        currentFragment.onTabSelected()
                        binding.fabAction.hide()

                        AnalyticsTracker.logEvent(
                            "chat_icon_click",
                            hashMapOf<String, Any>("screen_name" to "home"),
                            this@StudentHomeActivity
                        )

                        onChatsTabOpened()
                    }
                    is StudentDashboardFragment -> {
                        currentFragment.onTabSelected()
                        binding.fabAction.hide()
                    }
                    is GrowFragment -> {
                        binding.fabAction.hide()
                    }
                    is StoreFragment -> {
                        binding.fabAction.hide()
                    }
                    is ProfileFragment -> {
                        binding.fabAction.hide()
                    }
                    is OldStoreFragment -> {
                        binding.fabAction.hide()
                    }
                }

                // Loading waits until the fragment is attached and has not loaded yet, so
                // returning to a tab does not fetch again.
                if (!currentFragment.isDataLoaded() && currentFragment.isAdded)
                    currentFragment.loadData()
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }

    /**
     * A null URL leaves the current icon in place. Images are requested at 48 pixels and delivered
     * as bitmaps to the menu item whose id is index.
     */
    private fun loadTabIcon(imageUrl: String?, index: Int) {
        if (imageUrl == null)
            return

        Glide.with(baseContext)
            .applyDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(imageUrl)
            .into(TabIconTarget(this, imageUrl, index))
    }

    /**
     * The icon is set on the menu item found by id. When no item has that id, findItem returns
     * null and nothing changes.
     */
    private inner class TabIconTarget(
        private val activity: StudentHomeActivity,
        private val imageUrl: String,
        private val index: Int
    ) : SimpleTarget<Bitmap>() {
        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
            activity.binding.bottomView.menu.findItem(index)?.apply {
                icon = BitmapDrawable(activity.resources, bitmap)
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)

            // retry once over plain http
            Glide.with(activity.baseContext)
                .asBitmap()
                .load(imageUrl.replace("https://", "http://"))
                .into(RetryTabIconTarget(activity, index))
        }
    }

    /**
     * Sets the icon the same way. It has no failure handling, so a second failure leaves the
     * existing icon in place.
     */
    private class RetryTabIconTarget(
        private val activity: StudentHomeActivity,
        private val index: Int
    ) : SimpleTarget<Bitmap>() {
        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
            activity.binding.bottomView.menu.findItem(index)?.apply {
                icon = BitmapDrawable(activity.resources, bitmap)
            }
        }
    }

    /**
     * Course info is parsed from the cta2 deeplink's paramFour; Gson returns null for a null
     * string, so a card without it clears recentCourseInfo. A parse failure is printed and the
     * card still shows, and a missing course name falls back to the card title. Colors fall back
     * to the given defaults when the card's values cannot be applied.
     */
    private fun showStickyCard(data: DynamicCardCommonDataModel?) {
        data?.let {
            it.card?.let { card ->
                try {
                    val gson = Gson()
                    val paramFour = card.cta2?.deeplink?.let { deeplink ->
                        deeplink.paramFour
                    }
                    recentCourseInfo =
                        gson.fromJson(paramFour, RecentCourseInfoCardModel::class.java)
                    if (recentCourseInfo?.courseName.isNullOrEmpty())
                        recentCourseInfo?.courseName = card.title
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                isStickyCardVisible = true
                binding.stickyCard.clRoot.visibility = View.VISIBLE
                binding.stickyCard.clRoot.alpha = 0.97F
                ViewHelper.applyBackgroundColor(binding.stickyCard.clRoot, data.bgColor, "#E5E5E5")
                binding.stickyCard.tvTitle.text = card.title
                ViewHelper.applyTextColor(
                    binding.stickyCard.tvTitle,
                    card.titleColor,
                    ViewHelper.getColor(this, R.color.white)
                )
                ViewHelper.loadImage(
                    binding.stickyCard.ivImage,
                    card.imageUrl,
                    R.drawable.course_placeholder
                )
                card.emblem1?.let { emblem ->
                    binding.stickyCard.tvEmblem.text = emblem.text
                    ViewHelper.applyTextColor(
                        binding.stickyCard.tvEmblem,
                        emblem.color,
                        ViewHelper.getColor(this, R.color.color_3C4852)
                    )
                }

                // The button shows when either cta exists, but its text and colors come only from
                // cta2.
                binding.stickyCard.tvCta.visibility = ViewUtils.toVisibility(card.cta != null || card.cta2 != null)

                card.cta2?.let { cta ->
                    binding.stickyCard.tvCta.text = cta.text
                    ViewHelper.applyTextColor(
                        binding.stickyCard.tvCta,
                        cta.color,
                        ViewHelper.getColor(this, R.color.white)
                    )
                    // The filled shape is tinted with cta2's background color, or with the primary
                    // color when that color cannot be applied.
                    val shape =
                        CrashReporter.getDrawable(R.drawable.shape_rectangle_filled_primary_r4, this)
                    ViewHelper.applyDrawableColor(
                        shape,
                        binding.stickyCard.tvCta,
                        cta.bgColor,
                        ViewHelper.getColor(this, R.color.colorPrimary)
                    )
                }

                // cta2 wins: it starts checkout, with cta's deeplink used as the cancel deeplink.
                // Only without cta2 does the button open cta's deeplink.
                binding.stickyCard.tvCta.setOnClickListener { view ->
                    card.cta2?.deeplink?.let { deeplink ->
                        trackStickyCardEvent("course_sticky_card_buy_now_click")
                        handleCourseCheckout(card.cta?.deeplink, deeplink)
                        return@setOnClickListener
                    }
                    card.cta?.deeplink?.let { deeplink ->
                        trackStickyCardEvent("course_overview_sticky_card")
                        DeeplinkHandler.openDeeplink(this, deeplink, null)
                    }
                }
                binding.stickyCard.clRoot.setOnClickListener { view ->
                    card.cta?.deeplink?.let { deeplink ->
                        trackStickyCardEvent("course_overview_sticky_card")
                        DeeplinkHandler.openDeeplink(this, deeplink, null)
                    }
                }
                // Dismissal goes through the view model, and the card is hidden in
                // stickyCardDismissLiveData's observer.
                binding.stickyCard.ivClose.setOnClickListener { view ->
                    studentHomeViewModel.dismissStickyCard()
                }
            }
        }
    }

    /**
     * The menu item is found by position, and its id is used for the badge. Both equal the tab
     * index because items were added in order. The badge is made visible or hidden and set to
     * green.
     */
    private fun setTabHighlighted(index: Int, visible: Boolean) {
        binding.bottomView.menu.getItem(index).itemId.let { id ->
            binding.bottomView.getOrCreateBadge(id).setVisible(visible)
            binding.bottomView.getOrCreateBadge(id).setBackgroundColor(Color.GREEN)
        }
    }

    /**
     * Nullable values pass through toString, so missing course info gives "null" for name and
     * price, and "false" for has_coupon. course_id is the first course and is added only when the
     * list is non-empty. Any failure is logged instead of thrown.
     */
    private fun trackStickyCardEvent(eventName: String) {
        try {
            val eventMap = hashMapOf<String, Any>()
            if (ViewUtils.isGreaterThan(recentCourseInfo?.courseList?.size, 0))
                eventMap["course_id"] = recentCourseInfo?.courseList?.get(0).toString()
            eventMap["course_name"] = recentCourseInfo?.courseName.toString()
            eventMap["course_price"] = recentCourseInfo?.currentAmount.toString()
            eventMap["has_coupon"] = ViewUtils.isTrue(recentCourseInfo?.isCouponApplied()).toString()
            if (ViewUtils.isTrue(recentCourseInfo?.isCouponApplied())) {
                eventMap["coupon_code"] = recentCourseInfo?.couponCode.toString()
            }
            eventMap["is_installment"] = ViewUtils.isTrue(recentCourseInfo?.installmentId).toString()
            eventMap["screen_name"] = "sticky_card".lowercase()
            AnalyticsTracker.logEvent(eventName, eventMap, this)
        } catch (ex: Exception) {
            CrashReporter.logException(ex)
        }
    }

    /**
     * The tab list is captured now, but screenName is read when the posted runnable runs. Posting
     * lets the selection happen after the pager's pending layout.
     */
    private fun selectTabAfterLayout() {
        val tabs = bottomTabs
        binding.viewPagerHome.post { selectTabForScreen(tabs, this) }
    }

    /**
     * The tab's index in bottomTabs, found by equality, is also its menu position, so that menu
     * item gets a visible green badge.
     */
    private fun highlightTabBadge(it: BottomTabs) {
        val tabPosition = bottomTabs?.indexOf(it)
        val menu = binding.bottomView.menu
        tabPosition?.apply {
            val badge = binding.bottomView.getOrCreateBadge(menu.getItem(this).itemId)
            badge.setVisible(true)
            badge.setBackgroundColor(Color.GREEN)
        }
    }

    /**
     * Search applies only when the current page is a ProfileFragment.
     */
    override fun toggleSearch(show: Boolean) {
        val currentFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (currentFragment is ProfileFragment) {
            currentFragment.toggleSearch(show)
        }
    }

    /**
     * Name search goes to the profile page only; other pages ignore it.
     */
    override fun onSearchTextChanged(name: String) {
        val currentFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (currentFragment is ProfileFragment) {
            currentFragment.searchByName(name)
        }
    }

    /**
     * True only when the visible pager page is the chats list.
     */
    override fun isChatsTabSelected(): Boolean {
        val currentFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        return currentFragment is ChatsListFragment
    }

    /**
     * Callers get the activity's own list, not a copy.
     */
    override fun getBottomTabs(): ArrayList<BottomTabs>? {
        return bottomTabs
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return studentHomeViewModel.organizationDetails
    }

    fun onToolbarItemsLoaded(toolbarItems: ArrayList<ToolbarItem>?) {

    }

    override fun onRetry() {
        retryLoading()
    }

    /**
     * Asks for the sticky card again; the stickyCardLiveData observer then shows or hides it.
     */
    override fun refreshHome() {
        studentHomeViewModel.fetchStickyCard()
    }

    override fun checkPermissions(vararg permissions: String): Array<c_2> {
        return studentHomeViewModel.checkPermissions(*permissions)
    }

    /**
     * Walks every pager page and resets each chats and timetable fragment. onPageSelected calls
     * this on every tab switch.
     */
    override fun refreshTabFragments() {
        pagerAdapter.let {
            val itemsSize = it.count
            for (i in 0 until itemsSize) {
                val fragment: Fragment? = it.getItem(i)
                if (fragment is ChatsListFragment) {
                    fragment.resetState()
                } else if (fragment is TimeTableFragment) {
                    fragment.resetState()
                }
            }
        }
    }

    /**
     * A tab name in the intent wins outright. Otherwise the notification type picks a batch
     * sub-screen, and batchCode comes from the JSON's batchCode field (empty when absent). For
     * example, RESOURCE_ADDED with batchCode abc sets batchCode to abc and screenName to
     * ResourcesFragment. BATCH_TIMING clears screenName, OFFLINE_PAY opens offline payment, and
     * unknown types change nothing.
     */
    override fun handleNotificationIntent() {
        try {
            intent?.let {
                screenName = it.getStringExtra("PARAM_TAB_NAME")

                // a tab name passed in the intent wins over notification data
                if (ViewUtils.isNotNullAndEmpty(screenName)) {
                    return
                }

                val notificationType = it.getStringExtra("type")
                val jsonData = it.getStringExtra("param_json_object")
                if (notificationType != null && jsonData != null) {
                    when (notificationType) {
                        AppConstants.NotificationType.BATCH_TIMING.value -> {
                            batchCode =
                                JSONObject(jsonData).optString("batchCode")
                            screenName = null
                        }
                        AppConstants.NotificationType.RESOURCE_ADDED.value -> {
                            batchCode =
                                JSONObject(jsonData).optString("batchCode")
                            screenName = "ResourcesFragment"
                        }
                        AppConstants.NotificationType.BATCH_ANNOUNCEMENT.value -> {
                            batchCode =
                                JSONObject(jsonData).optString("batchCode")
                            screenName = "AnnouncementHistoryFragment"
                        }
                        AppConstants.NotificationType.BATCH_ATTENDANCE.value -> {
                            batchCode =
                                JSONObject(jsonData).optString("batchCode")
                            screenName = StudentAttendanceFragment.TAG
                        }
                        AppConstants.NotificationType.BATCH_TEST.value -> {
                            batchCode =
                                JSONObject(jsonData).optString("batchCode")
                            screenName = "BatchDetailsTestsFragment"
                        }
                        AppConstants.NotificationType.CLASS_FEEDBACK.value -> {
                            batchCode =
                                JSONObject(jsonData).optString("batchCode")
                            screenName = StudentAttendanceFragment.TAG
                        }
                        AppConstants.NotificationType.OFFLINE_PAY.value -> {
                            openOfflinePayment()
                        }
                        AppConstants.NotificationType.TEST_MARKS.value -> {
                            batchCode =
                                JSONObject(jsonData).optString("batchCode")
                            screenName = "BatchDetailsTestsFragment"
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // A malformed JSON payload ends up here, leaving batchCode and screenName as far as
            // they were set.
            AppLogger.d(
                StudentHomeActivity::class.java.simpleName,
                "Handle notification ERROR : "
            )
            ex.printStackTrace()
        }
    }

    /**
     * tabPositionToSelect comes from the batch access response: 0 opens the batch itself, and any
     * other value jumps to the home tab.
     */
    private fun handleNotificationTab(tabPositionToSelect: Int) {
        if (tabPositionToSelect == 0) {
            openBatchDetails()
        } else {
            screenName = "SCREEN_HOME"
            selectTabAfterLayout()
        }
    }

    /**
     * The tab defaults to OVERVIEW. The batch code, tab and video id become the deeplink's first
     * three params. Nothing opens when the intent has no non-empty batch code.
     */
    private fun openBatchDetails() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        var tabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        if (tabName.isNullOrEmpty())
            tabName = "OVERVIEW"
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        if (ViewUtils.isNotNullAndEmpty(batchCode)) {
            val deeplinkModel = DeeplinkModel()
            deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
            deeplinkModel.paramOne = batchCode
            deeplinkModel.paramTwo = tabName
            deeplinkModel.paramThree = videoId
            DeeplinkHandler.openDeeplink(this, deeplinkModel, null)
        }
    }

    /**
     * Only the batches and chats pages refresh; on other pages this does nothing, and failures are
     * logged.
     */
    override fun refreshCurrentTab() {
        try {
            val analyticsData = HashMap<String, Any>()
            val currentFragment =
                pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            when (currentFragment) {
                is BatchesFragment -> {
                    analyticsData["fromScreen"] = "BATCHES"
                    currentFragment.refresh()
                }
                is ChatsListFragment -> {
                    analyticsData["fromScreen"] = "CHAT"
                    currentFragment.refresh()
                }
            }
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    /**
     * A tabs response passed in the intent as JSON is used directly instead of a network fetch.
     * The reviewer flag is stored as -1 when absent, and a positive launch count is reset to zero.
     * Without the extra, the tabs are fetched and arrive in bottomTabsLiveData.
     */
    override fun loadBottomTabs() {
        if (intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {
            if (!isLoading())
                showLoading()
            val tabsListResponse = Gson().fromJson(
                intent?.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"),
                BottomTabsResponse::class.java
            )
            studentHomeViewModel.dataManager.setReviewerFlag(tabsListResponse.data?.isReviewer() ?: -1)
            setupBottomTabs(tabsListResponse)

            if (ValmeraApplication.homeLaunchCount > 0) {
                ValmeraApplication.homeLaunchCount = 0
            }
        } else {
            studentHomeViewModel.fetchBottomTabs()
        }
    }

    override fun getHomeBinding(): ActivityHomeBinding {
        return binding
    }

    override fun getHomeViewModel(): StudentHomeViewModel {
        return studentHomeViewModel
    }

    override fun onHomeTabEvent() {
    }

    /**
     * The list is stored as one JSON string in a private preferences file. A null list is stored
     * as the string "null", because that is what Gson writes for null. apply writes in the
     * background.
     */
    override fun saveBlockedPackages(packageList: ArrayList<String>?) {
        getSharedPreferences("blocked_packages", MODE_PRIVATE)
            .edit().putString("packages", Gson().toJson(packageList))
            .apply()
    }

    /**
     * Called from the payment method sheet; the chosen gateway and method go straight to cart
     * creation.
     */
    override fun onPaymentMethodSelected(methodModel: GatewayMethodModel) {
        callPaymentGateway(methodModel.gatewayCode, methodModel.methodCode)
    }

    /**
     * Both deeplinks are stored for every call, but only a PAYMENT_CHECKOUT screen starts
     * checkout. paramFive is the coupon, paramThree the return tag and paramFour the course JSON.
     * With a coupon, applyCoupon runs and its observer fetches gateways afterwards; without one,
     * gateways are fetched at once.
     */
    override fun handleCourseCheckout(cancelDeeplink: DeeplinkModel?, checkoutDeeplink: DeeplinkModel?) {
        this.cancelDeeplink = cancelDeeplink
        this.checkoutDeeplink = checkoutDeeplink
        if (checkoutDeeplink?.screen == "PAYMENT_CHECKOUT") {
            couponCode = checkoutDeeplink.paramFive
            paymentReturnTag = checkoutDeeplink.paramThree
            val gson = Gson()
            val paramFour = checkoutDeeplink.paramFour
            recentCourseInfo = gson.fromJson(paramFour, RecentCourseInfoCardModel::class.java)
            if (ViewUtils.isNotNullAndEmpty(recentCourseInfo?.couponCode))
                studentHomeViewModel.applyCoupon(recentCourseInfo?.couponCode, recentCourseInfo?.courseStringArray)
            else
                studentHomeViewModel.fetchPaymentGateways(checkoutDeeplink)
        }
    }

    /**
     * Gateways arrive here from paymentGatewaysLiveData after any coupon step.
     */
    private fun onPaymentGatewaysLoaded(data: GatewaysPayloadData?) {
        // a coupon without a redemption id cannot be paid for
        if (ViewUtils.isNotNullAndEmpty(recentCourseInfo?.couponCode)) {
            if (redemptionId.isNullOrEmpty()) {
                onPaymentCancelled()
                return
            }
        }
        // With showModal set, the user picks a method in the sheet, which calls
        // onPaymentMethodSelected. Otherwise the default gateway is used with no method code.
        if (ViewUtils.isTrue(data?.response?.showModal)) {
            PaymentMethodBottomSheet(this, data?.response?.methods)
                .show(supportFragmentManager, "PaymentMethodBottomSheet")
        } else {
            callPaymentGateway(data?.response?.defaultGatewayCode, null)
        }
    }

    /**
     * Course and coupon extras come from recentCourseInfo and redemptionId, gateway extras from
     * the cart. The timeout is passed as a string, so a null timeout arrives as "null". The result
     * returns through paymentLauncher.
     */
    private fun openOnlinePayment(cart: DataCart?) {
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", recentCourseInfo?.currentAmount)
            .putExtra("PARAM_ID", cart?.orderId)
            .putExtra("PARAM_ID_LABEL", "orderId")
            .putExtra("PARAM_IS_COUPON_APPLIED", recentCourseInfo?.isCouponApplied())
            .putExtra("PARAM_COUPON_CODE", recentCourseInfo?.couponCode)
            .putExtra("PARAM_REDEMPTION_ID", redemptionId)
            .putExtra("PARAM_COURSE_ID", recentCourseInfo?.courseList?.get(0).toString())
            .putExtra("PARAM_COURSE_NAME", recentCourseInfo?.courseName)
            .putExtra("PARAM_GATEWAY_ORDER_ID", cart?.gatewayOrderId)
            .putExtra("PARAM_GATEWAY_KEY", cart?.gatewayKey)
            .putExtra("PARAM_GATEWAY_NOTES", cart?.gatewayNotes)
            .putExtra("PARAM_PREFILL_DATA", cart?.prefillData)
            .putExtra("PARAM_GATEWAY_CONFIG", cart?.gatewayConfig)
            .putExtra("PARAM_TIMEOUT", cart?.gatewayTimeout.toString())
        paymentLauncher.launch(intent)
    }

    /**
     * The coupon is released first, then the cancel deeplink opens if there is one.
     */
    private fun onPaymentCancelled() {
        clearPendingCoupon()
        cancelDeeplink?.let { deeplink ->
            DeeplinkHandler.openDeeplink(this, deeplink, null)
        }
    }

    /**
     * Release needs a coupon both in the course info and from paramFive; the value released is the
     * one from paramFive.
     */
    private fun clearPendingCoupon() {
        if (ViewUtils.isNotNullAndEmpty(recentCourseInfo?.couponCode) && ViewUtils.isNotNullAndEmpty(couponCode)) {
            studentHomeViewModel.releaseCoupon(couponCode)
        }
    }

    /**
     * On success the cart data is refreshed, the sticky card is hidden, and the completion URL
     * opens with the gateway payment id added. A completeUrl of C and an id of P give
     * C&gatewayPaymentId=P. A cancel refreshes the cart and opens the cart's error URL; any other
     * result code does nothing.
     */
    private fun handlePaymentResult(result: ActivityResult) {
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "COURSE_OVERVIEW_WEBVIEW"
        if (result.resultCode == RESULT_OK) {
            (activityContext.applicationContext as ValmeraApplication).rxBus.send(CartRefreshEvent())
            binding.stickyCard.clRoot.visibility = View.GONE
            isStickyCardVisible = false
            val razorpayId = result.data?.getStringExtra("PARAM_RAZORPAY_ID")
            deeplinkModel.paramOne = "${dataCart?.completeUrl}&gatewayPaymentId=$razorpayId"
            DeeplinkHandler.openDeeplink(this, deeplinkModel, null)
        } else if (result.resultCode == RESULT_CANCELED) {
            (activityContext.applicationContext as ValmeraApplication).rxBus.send(CartRefreshEvent())
            deeplinkModel.paramOne = dataCart?.errorUrl
            DeeplinkHandler.openDeeplink(this, deeplinkModel, null)
        }
    }

    /**
     * The analytics data is built from the sharing event's name before the dialog shows; null data
     * shows nothing.
     */
    private fun showSharingDialog(data: AppSharingData?) {
        if (data != null) {
            data.analyticsEventData = AnalyticsEventData(data.eventName, null)
            AppSharingDialog.newInstance(this, data, this).show()
        }
    }

    /**
     * The first tab whose screen matches screenName, ignoring case, wins. For SCREEN_STORE with no
     * such tab, the loop has no break, so the last SCREEN_STORE_OLD tab wins. For example, tabs
     * HOME, STORE_OLD and PROFILE give position 1. Selecting the item runs the nav listener, which
     * moves the pager.
     */
    private fun selectTabForScreen(tabs: ArrayList<BottomTabs>?, activity: StudentHomeActivity) {
        if (tabs.isNullOrEmpty()) {
            CrashReporter.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
        } else {
            val tempTabs = tabs as ArrayList<BottomTabs>
            var tabPositionToSelect = -1
            for (i in tempTabs.indices) {
                if (tempTabs[i].screen != null && tempTabs[i].screen.equals(
                        activity.screenName,
                        true
                    )
                ) {
                    tabPositionToSelect = i
                    break
                }
            }

            // without a SCREEN_STORE tab, fall back to the SCREEN_STORE_OLD tab
            if (tabPositionToSelect == -1 && activity.screenName.equals("SCREEN_STORE", true)) {
                for (i in tempTabs.indices) {
                    if (tempTabs[i].screen != null && tempTabs[i].screen.equals(
                            "SCREEN_STORE_OLD",
                            true
                        )
                    ) {
                        tabPositionToSelect = i
                    }
                }
            }
            if (tabPositionToSelect != -1) {
                // Only positions that have a menu item are selected; a match without one is
                // dropped.
                if (tabPositionToSelect < activity.binding.bottomView.menu.size()) {
                    activity.binding.bottomView.setSelectedItemId(tabPositionToSelect)
                }
            }
        }

    }

    /**
     * Any playing media is paused when the home screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activityContext.applicationContext as ValmeraApplication).rxBus
            .send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    /**
     * Pauses media whenever this screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        (activityContext.applicationContext as ValmeraApplication).rxBus
            .send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    /**
     * Resumes media each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        (activityContext.applicationContext as ValmeraApplication).rxBus
            .send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
    }

    /**
     * Sends a stop event once the screen is no longer visible; this follows the pause event sent
     * in onPause.
     */
    override fun onStop() {
        super.onStop()
        (activityContext.applicationContext as ValmeraApplication).rxBus
            .send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
    }

    companion object

}

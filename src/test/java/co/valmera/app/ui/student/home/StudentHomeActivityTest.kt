/*
 * Robolectric tests cover the student home: the bottom navigation and pager built from the tabs
 * HomeApi serves, joining and opening batches, the sticky offer card and its checkout, the chat
 * badge, and one-time screens shown on launch. Each test calls backend() before open(), which
 * builds the activity and waits until the menu has items, because tabs arrive asynchronously. Tabs
 * are reached through the bottom view's first child, pages through the pager adapter, and the join
 * dialog through its fragment tag. HomeApi and PaymentGateway hold static state that tests change
 * before opening the screen.
 */
package co.valmera.app.ui.student.home

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.HomeApi
import billing.PaymentGateway
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.testing.backend
import co.valmera.app.testing.settle
import co.valmera.app.testing.waitUntil
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.shared.dialog.BatchSearchDialog
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.sharing.dialog.AppSharingDialog
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.events.PlayerActionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StudentHomeActivityTest {

    /**
     * Each pair becomes a string extra. The helper waits only for the menu, so tests wait
     * separately for anything loaded later.
     */
    private fun open(vararg extras: Pair<String, String>): StudentHomeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), StudentHomeActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val activity = Robolectric.buildActivity(StudentHomeActivity::class.java, intent).setup().get()
        waitUntil { activity.binding.bottomView.menu.size() > 0 }
        return activity
    }

    /**
     * The bottom view's first child holds one view per tab, in menu order, so the index matches
     * the menu item index.
     */
    private fun StudentHomeActivity.item(index: Int) = (binding.bottomView.getChildAt(0) as ViewGroup).getChildAt(index) as ViewGroup
    private fun StudentHomeActivity.page(index: Int) = pagerAdapter.getItem(index) as BaseFragment
    /**
     * This returns null once the join dialog is no longer attached, which tests use to check that
     * it closed.
     */
    private fun StudentHomeActivity.dialog() = supportFragmentManager.findFragmentByTag(BatchSearchDialog.TAG) as BatchSearchDialog?

    @Test
    fun showsTheBackendsTabsWithIconsAndSwitchesPages() {
        backend()
        val home = open()
        val menu = home.binding.bottomView.menu
        assertEquals(listOf("Home", "Batches", "Chats", "Store", "Profile"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Icons load after the titles; each becomes a BitmapDrawable once fetched.
        waitUntil { (0 until menu.size()).all { menu.getItem(it).icon is BitmapDrawable } }
        // Only the first page loads its data at launch; the batches page loads when it is
        // selected.
        assertTrue(home.page(0).isDataLoaded())
        assertFalse(home.page(1).isDataLoaded())
        // the "new" badge sits on its own tab (Store)
        assertTrue(home.item(3).findViewById<View>(R.id.tv_new_badge) != null)
        assertTrue(home.item(0).findViewById<View>(R.id.tv_new_badge) == null)

        home.item(1).performClick()
        // settle() lets the page change and the loading it starts finish before the checks.
        settle()
        assertEquals(1, home.binding.viewPagerHome.currentItem)
        assertTrue(home.page(1).isDataLoaded())
        // The floating action button is shown on the batches page and is used below to open the
        // join dialog.
        assertTrue(home.binding.fabAction.isOrWillBeShown)
    }

    @Test
    fun keepsFiveOfMoreTabsAndOpensOnTheTabNamed() {
        backend()
        // This adds a sixth tab, yet both the bar and the pager still hold five.
        HomeApi.tabs += HomeApi.Tab("Reports", "SCREEN_REPORTS", 0x00838F)
        val home = open("PARAM_TAB_NAME" to "SCREEN_PROFILE")
        assertEquals(5, home.binding.bottomView.menu.size())
        assertEquals(5, home.pagerAdapter.count)
        // The tab whose screen name matches PARAM_TAB_NAME is selected once the tabs load, here
        // index 4.
        waitUntil { home.binding.viewPagerHome.currentItem == 4 }
    }

    /**
     * This asserts the view is visible and enabled before clicking, so a hidden or disabled button
     * fails the test instead of being clicked unseen.
     */
    private fun View.tap() {
        assertTrue(isShown && isEnabled)
        performClick()
    }

    @Test
    fun theBatchesTabButtonJoinsABatchByCodeAndShowsTheAnswer() {
        backend()
        val home = open()
        home.item(1).performClick()
        settle()
        // The helper opens the dialog through the action button, types the code and taps the
        // positive button, each through tap().
        fun enter(code: String) {
            home.binding.fabAction.tap()
            settle()
            home.dialog()!!.requireView().findViewById<EditText>(R.id.et_batch_code).setText(code)
            home.dialog()!!.requireView().findViewById<View>(R.id.btn_positive).tap()
        }
        // an empty code keeps the dialog open and sends nothing
        enter("")
        settle()
        assertTrue(home.dialog()!!.dialog!!.isShowing)
        // The live data staying null shows that no join request was made.
        assertTrue(home.studentHomeViewModel.joinBatchLiveData.value == null)
        home.dialog()!!.requireView().findViewById<View>(R.id.btn_negative).tap()
        settle()
        // The negative button closes the dialog and removes its fragment.
        assertTrue(home.dialog() == null)
        enter("PHY101")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Joined Physics 101" }
        // The code was typed in upper case, yet the batch stored under the lower-case key now has
        // guest as a member with true.
        assertEquals(true, HomeApi.batches.getValue("phy101").members["guest"])
        // A successful join closes the dialog, as does the failed code below, which only toasts.
        assertTrue(home.dialog() == null)
        enter("NOPE9")
        waitUntil { ShadowToast.getTextOfLatestToast() == "No batch has this code" }
    }

    @Test
    fun batchAccessOutcomes() {
        backend()
        // not in the batch (404): the join dialog opens with the code
        var home = open("PARAM_TAB_NAME" to "SCREEN_BATCHES", "PARAM_BATCH_CODE" to "phy101")
        // The dialog opens only after the access check answers, so the test waits for it.
        waitUntil { home.dialog() != null }
        assertEquals("phy101", home.dialog()!!.requireView().findViewById<EditText>(R.id.et_batch_code).text.toString())
        // waiting for approval (another number): the home tab
        HomeApi.batches.getValue("chem202").members["guest"] = false
        home = open("PARAM_TAB_NAME" to "SCREEN_BATCHES", "PARAM_BATCH_CODE" to "chem202")
        // After the check succeeds the screen moves to the home tab, index 0, rather than staying
        // on batches.
        waitUntil { home.studentHomeViewModel.batchAccessLiveData.value?.status == ResourceStatus.SUCCESS }
        settle()
        assertEquals(0, home.binding.viewPagerHome.currentItem)
        // a malformed code (400): the backend's message
        home = open("PARAM_TAB_NAME" to "SCREEN_BATCHES", "PARAM_BATCH_CODE" to "no-such!")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid batch code" }
        // With the backend's error the requested batches tab (index 1) stays selected, and no join
        // dialog opens.
        assertEquals(1, home.binding.viewPagerHome.currentItem)
        assertTrue(home.dialog() == null)
    }

    @Test
    fun stickyCardShowsAndHidesOnDismiss() {
        backend()
        val home = open()
        val card = home.binding.stickyCard
        // Card content arrives from the backend after launch.
        waitUntil { card.clRoot.visibility == View.VISIBLE }
        assertEquals("Physics Crash Course", card.tvTitle.text.toString())
        assertEquals("Buy now", card.tvCta.text.toString())
        card.ivClose.performClick()
        waitUntil { card.clRoot.visibility == View.GONE }
        // Closing the card also reports the dismissal to the backend.
        assertTrue(HomeApi.cardDismissed)
    }

    /**
     * This helper sets the gateway outcome, taps the card's button and builds the pay screen from
     * the intent home started for result. It pays there and hands the pay screen's result back to
     * home. It returns the next activity home starts afterwards, or null.
     */
    private fun pay(home: StudentHomeActivity, paid: Boolean): Intent? {
        PaymentGateway.paid = paid
        home.binding.stickyCard.tvCta.performClick()
        var started: Intent? = null
        // nextStartedActivityForResult removes the entry it returns, so the intent is captured
        // inside the wait.
        waitUntil { shadowOf(home).nextStartedActivityForResult?.also { started = it.intent } != null }
        assertEquals(CommonOnlinePayActivity::class.java.name, started!!.component!!.className)
        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, started).setup().get()
        pay.findViewById<View>(R.id.btn_pay_now).performClick()
        // The pay screen's result code and data are delivered to home as the result for the intent
        // it started.
        shadowOf(home).receiveResult(started, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        settle()
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun checkoutWithACouponUnpaidOpensTheErrorLinkAndReleasesTheCoupon() {
        backend()
        val home = open()
        waitUntil { home.binding.stickyCard.clRoot.visibility == View.VISIBLE }
        val opened = pay(home, paid = false)
        val cart = HomeApi.carts.single()
        assertEquals(44910L, cart.amount)
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // An unpaid result opens the order's failed link as an ACTION_VIEW intent, and the
        // backend's coupon holds are released.
        assertTrue(opened.dataString!!.endsWith("/v1/orders/${cart.orderId}/failed?o=1"))
        assertTrue(HomeApi.holds.isEmpty())
    }

    @Test
    fun paidCheckoutHidesTheCardAndOpensTheCompleteLink() {
        backend()
        val home = open()
        waitUntil { home.binding.stickyCard.clRoot.visibility == View.VISIBLE }
        val opened = pay(home, paid = true)
        // The static flag is reset so later tests start with payments failing.
        PaymentGateway.paid = false
        assertTrue(opened!!.dataString!!.contains("/complete?o=1&gatewayPaymentId=pay_"))
        assertEquals(View.GONE, home.binding.stickyCard.clRoot.visibility)
    }

    @Test
    fun chatMessageBadgesTheChatsTab() {
        backend()
        val home = open()
        (home.application as ValmeraApplication).rxBus.send(GlobalSocketEvent("chat", "message"))
        waitUntil { home.binding.bottomView.getBadge(2)?.isVisible == true }
        home.item(2).performClick()
        waitUntil { home.binding.bottomView.getBadge(2)?.isVisible == false }
    }
    @Test
    fun oneTimeScreensSharingAndPlayerEvents() {
        backend()
        // This sharing config, read at launch, makes home show the sharing dialog.
        HomeApi.appSharing = mapOf("title" to "Invite friends", "link" to "https://valmera.example/invite", "eventName" to "share_app")
        val app = RuntimeEnvironment.getApplication() as ValmeraApplication
        // The flag makes home open the category screen once and then clear the flag.
        app.shouldOpenCategory = true
        val events = mutableListOf<Any>()
        // The subscription is made before the screen is built, so the player events sent on pause
        // and stop are all collected.
        val subscription = app.rxBus.toObservable().subscribe { events += it }
        val controller = Robolectric.buildActivity(StudentHomeActivity::class.java).setup()
        val home = controller.get()
        assertEquals(CategoryActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertFalse(app.shouldOpenCategory)
        waitUntil { ShadowDialog.getLatestDialog() is AppSharingDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        controller.pause().stop()
        // Disposing before the check stops later events from being appended; the last two
        // PlayerActionEvents must be pause then stop.
        subscription.dispose()
        assertEquals(listOf(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, AppConstants.PlayerAction.PLAYER_ACTION_STOP),
            events.filterIsInstance<PlayerActionEvent>().map { it.action }.takeLast(2))
    }
}

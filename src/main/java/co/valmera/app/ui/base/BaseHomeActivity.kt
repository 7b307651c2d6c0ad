package co.valmera.app.ui.base

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.databinding.ActivityHomeBinding
import co.valmera.app.ui.common.shared.pager.TabsPagerAdapter
import co.valmera.app.utils.DeeplinkHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import q.a.c_2

/**
 * The home screens' base: the tab pager, the toolbar, and the socket events from the app's rxBus.
 * Once the subclass's onCreate has made its binding and view model, it reads the launch intent
 * (handleNotificationIntent) and then loads the bottom tabs.
 */
abstract class BaseHomeActivity : BaseActivity() {

    val activityContext: Context get() = this
    val pagerAdapter: TabsPagerAdapter by lazy { TabsPagerAdapter(supportFragmentManager) }
    private var socketEvents: Disposable? = null

    abstract fun getHomeBinding(): ActivityHomeBinding
    abstract fun getHomeViewModel(): ViewModel
    abstract fun handleNotificationIntent()
    abstract fun loadBottomTabs()
    abstract fun refreshTabFragments()
    abstract fun saveBlockedPackages(packageList: ArrayList<String>?)
    abstract fun checkPermissions(vararg permissions: String): Array<c_2>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        socketEvents = (application as ValmeraApplication).rxBus.toObservable()
            .ofType(GlobalSocketEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onSocketEvent(it) }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        handleNotificationIntent()
        loadBottomTabs()
    }

    override fun onDestroy() {
        socketEvents?.dispose()
        super.onDestroy()
    }

    open fun onSocketEvent(gse: GlobalSocketEvent) {}

    /** The position of the tab showing [screen], or null when no tab shows it. */
    fun getTabPosition(screen: String, tabs: ArrayList<BottomTabs>): Int? =
        tabs.indexOfFirst { it.screen == screen }.takeIf { it >= 0 }

    fun initToolbar() {
        supportActionBar?.title = title
    }

    /** The toolbar names the tab in view. */
    fun updateToolbar() {
        supportActionBar?.title = pagerAdapter.getPageTitle(getHomeBinding().viewPagerHome.currentItem) ?: title
    }

    /** Loads the tabs again when they failed to load. */
    fun retryLoading() {
        if (pagerAdapter.count == 0) loadBottomTabs()
    }

    /** The chats tab came into view; nothing more to do on the home screen itself. */
    open fun onChatsTabOpened() {}

    fun openOfflinePayment() {
        DeeplinkHandler.openDeeplink(this, DeeplinkModel().apply { screen = "SCREEN_OFFLINE_PAYMENT" }, null)
    }
}

package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.ui.base.BaseActivity
import app.shared.core.databinding.LiveSessionBinding
import app.shared.core.ui.live.session.screen.viewmodel.LiveSessionViewModel
import app.shared.core.ui.common.extensions.hideView
import app.shared.core.ui.common.extensions.showView
import app.shared.core.utils.AppLogger
import live.hms.stats.PlayerEventsCollector
import live.hms.stats.PlayerEventsListener
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStats
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity
(
) : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    companion object {
        private const val TAG = "@@LiveSessionActivity"
    }

    private var binding: LiveSessionBinding? = null
    private var viewMode = 1
    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var canGoBack = false
    private lateinit var playerEventsCollector: PlayerEventsCollector
    private var selectedIndex = -1
    private var isHlsDisposed = false
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var classId = -1
    private var isTutor = false
    private var isCamMuted = false
    private var isCameraOff = false
    private var isRecording = false
    private var hmsRoomId: String? = null
    private var snackbar: Snackbar? = null

    private fun bindSessionInfo(optionResId: Int, mode: String? = null) {
        binding?.sessionInfo?.root?.showView()
        binding?.sessionInfo?.titleView?.text = mode
        binding?.sessionInfo?.avatarView?.let { avatarView ->
            Glide.with(this).load(dataManager.getAvatarUrl()).into(avatarView)
        }
        binding?.sessionInfo?.closeView?.setOnClickListener { view ->
            onSessionInfoCloseClick(view)
        }
        binding?.sessionInfo?.optionView?.setOnClickListener { view ->
            onSessionInfoOptionClick(optionResId, view)
        }
    }

    private fun disposeWebRtcView() {
        AppLogger.d(TAG, "disposeWebRtcView: ")
        // Sinks are detached from both tracks and cleared in the view model before release(), so
        // no track keeps a reference to the released renderer.
        binding?.videoRenderer?.apply {
            mLiveSessionViewModel.videoTrack?.removeSink(this)
            mLiveSessionViewModel.screenTrack?.removeSink(this)
            mLiveSessionViewModel.setVideoSink(null)
            mLiveSessionViewModel.setScreenSink(null)
            release()
            mLiveSessionViewModel.setRenderEnabled(false)
        }
        // The view swap and retry are posted with zero delay instead of running inline, so they
        // run after this teardown.
        postDelayedIfAlive({
            binding?.playerView?.showView()
            binding?.videoRenderer?.hideView()
            onPlayerRetry()
        }, 0L)
    }

    private fun setupPlayerEventsCollector() {
        val initConfig = InitConfig(2000L)
        // simpleExoplayer must be assigned before this call; reading an unset lateinit property
        // throws.
        playerEventsCollector = PlayerEventsCollector(simpleExoplayer)
        playerEventsCollector.addListener(object : PlayerEventsListener {
            override fun onEventUpdate(playerStats: PlayerStats) {
                AppLogger.d(TAG, "onEventUpdate: $playerStats")
                mLiveSessionViewModel.updatePlayerStats(playerStats)
            }
        })
    }

    private fun resetPendingState(){
        isCamMuted = false
    }

    override fun onBackPressed() {
        AppLogger.d(TAG, "onBackPressed: ")
        // A null binding counts as no overlay, so back then falls through to the exit checks.
        val isOverlayVisible = binding?.overlay?.isVisible == true
        // Branch order matters: a visible overlay is always handled first and back never leaves
        // the screen while it shows. Tutors, or any user while canGoBack is false, go through
        // handleExit instead of default back.
        when {
            isOverlayVisible && isPortraitMode() -> {
                mLiveSessionViewModel.setExitPending(false)
            }
            isOverlayVisible -> {
                disposeSideMenu()
                setFitScreenView()
            }
            isTutor || !canGoBack -> handleExit()
            else -> super.onBackPressed()
        }
    }

}

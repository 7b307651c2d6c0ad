package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.media.projection.MediaProjectionManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.core.main.databinding.LiveSessionBinding
import app.core.main.ui.common.extensions.ViewUtils
import co.valmera.app.ui.antmedia.ui.session.activities.AdaptiveTrackSelectionFactory
import co.valmera.app.ui.antmedia.ui.session.activities.BitratePopupMenu
import app.core.main.ui.live.session.screen.viewmodel.LiveSessionViewModel
import app.core.main.util.AppLogger
import c.b.a.c_2
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

// This file shows part of the class LiveSessionActivity: its fields and the ExoPlayer setup that
// builds the player, its track selector, load control and listeners. The other parts hold the rest.
// Members of this class used here, declared in other parts:
//   private fun isAutoExit(): Boolean
//   private fun postDelayed(action: () -> Unit, delayMs: Long)
//   private fun onStreamRendered()
//   private fun reportException(Exception, Boolean)
//   private fun reportPlaybackError(ExoPlaybackException, Boolean)
//   private fun setRecording(Boolean)
//   private fun refreshPollState()
//   private fun updateParticipant(Int, Boolean)
//   private fun preparePlayer(url: String)
//   private lateinit var bitratePopupMenu: BitratePopupMenu
//   fun isTutorMode(): Boolean
//   fun getDataManager()
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    var selectedIndex = -1
    var lastWindowIndex = 0
    private var lastPlaybackPosition = 0L
    private var bufferTimeoutMs = 7000L
    private var defaultStreamUrl: String = ""
    private var defaultTitle: String = ""
    private var classId: Int = -1
    private lateinit var simpleExoplayer: SimpleExoPlayer


    companion object {
    }

    private var streamProtocol = "HLS"

    private var isPlayerInitialized = false
    private lateinit var trackSelector: DefaultTrackSelector
    @SuppressLint("ClickableViewAccessibility")
    private fun initExoPlayer() {
        AppLogger.d("@@LiveSessionActivity", "initExoPlayer: ")
        // Playback moves from the surface view to the ExoPlayer view, and the view model is told
        // so.
        mLiveSessionViewModel.setUsingSurfaceView(false)
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE
        // Muted audio fills the view, which may crop or stretch the picture. Otherwise the width
        // is fixed and the height follows the aspect ratio.
        if(isAudioMuted) {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }else{
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }
        @Suppress("DEPRECATION") val bandwidthMeter: BandwidthMeter =
            DefaultBandwidthMeter.Builder(this).build()
        val adaptiveTrackSelectionFactory =
            AdaptiveTrackSelectionFactory()
        trackSelector = DefaultTrackSelector(this, adaptiveTrackSelectionFactory)
        // 30 * 1000 * 1000 sets a 30,000,000-byte target buffer. With time prioritized over size,
        // the duration thresholds take precedence over that byte limit.
        val loadControl: LoadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setTargetBufferBytes(30 * 1000 * 1000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()


        // initExoPlayer runs again after a renderer error, so any earlier player is released
        // first. Otherwise its decoders and listeners would stay alive next to the new instance.
        if (::simpleExoplayer.isInitialized) {
            AppLogger.e("@@LiveSessionActivity","Exo Player was already init releasing it")
            simpleExoplayer.release()
        }

        simpleExoplayer = SimpleExoPlayer.Builder(
            this, DefaultRenderersFactory(
                this
            ),
            trackSelector, this, loadControl, bandwidthMeter,
            DefaultAnalyticsCollector(Clock.DEFAULT)
        )
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .build()

        // EXACT seeks land on the requested position rather than the nearest sync frame, at the
        // cost of extra decoding.
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)
        preparePlayer(defaultStreamUrl)
        // The view gets the player after preparePlayer, so it shows the newly prepared source.
        binding?.playerView?.player = simpleExoplayer

        // The flag is set on the first build only; rebuilds after errors leave it true.
        if (!isPlayerInitialized) {
            isPlayerInitialized = true
        }

        simpleExoplayer.playWhenReady = true
        // This restores the saved window and position. On the first build both are 0, so playback
        // starts at the first window's start.
        simpleExoplayer.seekTo(lastWindowIndex, lastPlaybackPosition)

        simpleExoplayer.addListener(object : Player.Listener {

            override fun onPlayerError(error: PlaybackException) {
                if (error is ExoPlaybackException)
                    when (error.type) {
                        ExoPlaybackException.TYPE_SOURCE -> {
                            AppLogger.e("@@LiveSessionActivity","onPlayerError: TYPE_SOURCE: " + error.sourceException.message)
                            // A source error re-prepares the same URL only while the session is
                            // live and the stream is active. Otherwise it is only logged and
                            // reported.
                            if (mLiveSessionViewModel.isSessionLive() && mLiveSessionViewModel.isStreamActive())
                                CoroutineScope(Dispatchers.Main).launch {
                                    preparePlayer(defaultStreamUrl)
                                }
                            reportPlaybackError(error,false)
                        }
                        ExoPlaybackException.TYPE_RENDERER -> {
                            AppLogger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_RENDERER: " + error.rendererException.message
                            )
                            // A renderer error rebuilds the whole player after 2000 ms, with a new
                            // track selector, load control and listeners. The release step above
                            // depends on this path.
                            postDelayed({ initExoPlayer() }, 2000)
                            reportPlaybackError(error,false)
                        }
                        ExoPlaybackException.TYPE_UNEXPECTED -> {
                            AppLogger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_UNEXPECTED: " + error.unexpectedException.message
                            )
                            reportPlaybackError(error,false)
                        }
                        ExoPlaybackException.TYPE_REMOTE -> {
                            AppLogger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_REMOTE: " + error.message
                            )
                            reportPlaybackError(error,false)
                        }
                    }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Once auto-exit is set, state changes are ignored, so an IDLE player is not
                // re-prepared while leaving.
                if(isAutoExit())return
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_IDLE: " + playbackState)
                        // On IDLE the prepare is posted, with zero delay, instead of being called
                        // from inside the state callback.
                        postDelayed({ simpleExoplayer.prepare() }, 0)
                    }
                    Player.STATE_READY -> {
                        setRecording(false)
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_READY: " + playbackState)
                        if (isTutorMode()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                // In tutor mode every READY jumps to the default position, which
                                // for a live window is the live edge, so the host does not watch a
                                // delayed stream.
                                simpleExoplayer.seekToDefaultPosition()
                            }
                        }
                    }
                    Player.STATE_BUFFERING -> {
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_BUFFERING: " + playbackState)
                        setRecording(true)
                    }
                    Player.STATE_ENDED -> {
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_ENDED: " + playbackState)
                    }
                }
            }
            // The first rendered frame clears the status and message overlays and then counts this
            // participant.
            override fun onRenderedFirstFrame() {
                AppLogger.d("@@LiveSessionActivity", "initExoPlayer: onRenderedFirstFrame: ")
                binding?.tvStatus?.let { ViewUtils.hide(it) }
                binding?.llStatus?.visibility = View.GONE
                binding?.tvMessage?.visibility = View.GONE
                onStreamRendered()
                refreshPollState()
                updateParticipant(1, true)
            }

            @SuppressLint("LogNotTimber")
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onVideoSizeChanged: width :" + videoSize.width + " height :" + videoSize.height
                )
                val paramsMap = HashMap<String, String>()
                paramsMap["Video resolution"] =
                    " width :" + videoSize.width + " height :" + videoSize.height
                // The quality menu is built only while ivQuality is still hidden. Once the icon is
                // shown, later size changes reuse the existing menu. If no qualities are found,
                // the icon stays hidden and the next size change tries again.
                if(!(binding?.participantCountLayout?.ivQuality?.isVisible ?: false)) {
                    mLiveSessionViewModel.setTrackSelector(trackSelector)
                    bitratePopupMenu = BitratePopupMenu(getDataManager().getSelectedQuality(), {})
                    mLiveSessionViewModel.updateVideoQualities(videoSize.height.toString())
                    bitratePopupMenu.bind(
                        this@LiveSessionActivity,
                        trackSelector,
                        mLiveSessionViewModel.getVideoQualities()
                    )
                    if(mLiveSessionViewModel.getVideoQualities().size > 0) binding?.participantCountLayout?.ivQuality?.let { ViewUtils.show(it) }
                }
            }
        })

        simpleExoplayer.addAnalyticsListener(object : AnalyticsListener {

            override fun onAudioSinkError(
                eventTime: AnalyticsListener.EventTime,
                audioSinkError: Exception
            ) {
                super.onAudioSinkError(eventTime, audioSinkError)
                val windowCount = eventTime.currentTimeline.windowCount
                audioSinkError.printStackTrace()
                AppLogger.e(
                    "@@LiveSessionActivity",
                    "onAudioSinkError: " + windowCount + " " + Unit
                )
                reportException(audioSinkError,false)
                // After reporting, playback skips to the next window and its default position
                // instead of stopping on the failing audio sink.
                runOnUiThread {
                    simpleExoplayer.next()
                    simpleExoplayer.seekToDefaultPosition()
                }
            }

            // Codec errors are only logged and reported; playback is not moved, unlike on a sink
            // error.
            override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
                super.onAudioCodecError(eventTime, audioCodecError)
                AppLogger.e("@@LiveSessionActivity","onAudioCodecError: " + audioCodecError.message)
                reportException(audioCodecError,false)
            }
        })
    }

    var isMuted: Boolean = false
    private var isCamMuted: Boolean = false
    private var isCameraOff: Boolean = false
    private var isAudioEnabled: Boolean = false
    var isPollActive: Boolean = false
    private var startTimeMillis: Long = 0
    private var endTimeMillis: Long = 0
    private var canGoBack: Boolean = false
    var snackbar: Snackbar?=null

    private var sessionToken: String? = null
    private var isRecording2: Boolean = false
    private var isMuted2: Boolean = false
    var isAudioMuted:Boolean=false
    private var isMicMuted: Boolean = false



    private lateinit var cta1Layout: LinearLayout
    private lateinit var bottomControlsLayout: LinearLayout
    private lateinit var cta1TextView: TextView
    private lateinit var cta2TextView: TextView
    private lateinit var cta1TitleView: TextView
    private lateinit var description1View: TextView
    private lateinit var description2View: TextView
    private var entityType: String? = null
    var mediaProjectionManager: MediaProjectionManager? = null
    var selectedOptionId: Int = 1
    var isBuffering: Boolean = false
    private var connectionHandler: c_2? = null
    private var alertDialog: c_2? = null
    private var exitDialog: c_2? = null
    var hasJoined: Boolean = false
    var isBackPressConfirm: Boolean = false

    private var binding: LiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isAlert=false

    private var elapsedTimeMillis: Long = 0

    private var chatMessages = mutableListOf<String>()
}

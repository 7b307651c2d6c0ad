package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import common.lib.app.data.analytics.errors.HmsErrorCode
import common.lib.app.databinding.LiveSessionBinding
import common.lib.app.ui.common.views.toGone
import common.lib.app.ui.common.views.toVisible
import common.lib.app.ui.live.events.ChatChatDisabledEvent
import common.lib.app.ui.live.events.ChatEnabledEvent
import common.lib.app.ui.live.events.ChatMessageModel
import common.lib.app.ui.live.events.MicMutedTutorEvent
import common.lib.app.ui.live.events.TutorVideoDisabledEvent
import common.lib.app.ui.live.events.TutorVideoEnabledEvent
import common.lib.app.ui.live.session.hms.chat.ChatCountManager
import common.lib.app.ui.live.session.hms.manager.HmsManager
import common.lib.app.ui.live.session.hms.viewmodel.LiveSessionViewModel
import common.lib.app.utils.AppLogger
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import org.webrtc.RendererCommon

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {
    private var isMuted = false
    private var isRecording = false
    private var isVideoPaused = false
    private var entityType: String? = null
    private var binding: LiveSessionBinding? = null
    private var hasJoined = false
    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var isVideoMuted = false
    private var currentPosition = -1
    private var previousPosition = -1
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    fun toggleVideo() {
        if (mLiveSessionViewModel.canToggleVideo()) {
            // Nothing happens on tick. The toggle runs once in onFinish, 300 ms after the call.
            // Each call starts its own timer, so two quick calls both flip the state.
            val operation = object : CountDownTimer(300, 150) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    var isPaused = false
                    if (!isVideoPaused) {
                        mLiveSessionViewModel.setVideoEnabled(false)

                        HmsManager.setLocalVideoEnabled(false)

                        binding?.tvVideoStatus?.toGone()
                        binding?.layoutControls?.ivVideo?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video_of, theme)
                        )

                        showMessage(getString(R.string.video_paused), R.drawable.ic_new_video_off)
                        isPaused = true
                    } else {
                        mLiveSessionViewModel.setVideoEnabled(true)

                        HmsManager.setLocalVideoEnabled(true)

                        showLocalVideo()
                        binding?.layoutControls?.ivVideo?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme)
                        )
                        binding?.tvVideoStatus?.visibility = View.GONE
                        binding?.layoutVideoPaused?.root?.toGone()

                        showMessage(getString(R.string.video_resumed), R.drawable.ic_new_video_on)
                    }

                    // This is written once, after both branches. The pause branch sets it to true
                    // and the resume branch leaves it false, so every finished timer inverts the
                    // flag.
                    isVideoPaused = isPaused
                }
            }

            operation.start()
        }
    }

    fun checkTutorMetaData(meta: String?) {
        AppLogger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        // Null or empty metadata is skipped without parsing. Malformed JSON is caught below and
        // only logged.
        if (meta?.isNotEmpty() == true) {
            try {
                val hmsMetaData = Gson().fromJson(meta, HMSMetaData::class.java)

                // The mic, video and chat fields are checked independently, so one metadata string
                // can send up to three events. Unrecognised values send nothing.
                when (hmsMetaData.getMicStatus()) {
                    "TUTOR_MIC_MUTED" -> ChatCountManager.getInstance().getEventBus().send(MicMutedTutorEvent())
                    "TUTOR_MIC_UNMUTED" -> ChatCountManager.getInstance().getEventBus().send(ChatMessageModel())
                }

                when (hmsMetaData.getVideoStatus()) {
                    "TUTOR_VIDEO_ENABLED" -> ChatCountManager.getInstance().getEventBus().send(TutorVideoEnabledEvent())
                    "TUTOR_VIDEO_DISABLED" -> ChatCountManager.getInstance().getEventBus().send(TutorVideoDisabledEvent())
                }

                when (hmsMetaData.getChatStatus()) {
                    "CHAT_ENABLED" ->
                        if (ChatCountManager.getInstance().getChatDisabledFlag().get())
                            ChatCountManager.getInstance().getEventBus().send(ChatEnabledEvent())
                    "CHAT_DISABLED" ->
                        if (!ChatCountManager.getInstance().getChatDisabledFlag().get())
                            ChatCountManager.getInstance().getEventBus().send(ChatChatDisabledEvent())
                }
            } catch (e: Exception) {
                AppLogger.e("@@LiveSessionActivity", "checkTutorMetaData: ERROR: ${e.message}")
            }
        }
    }

    fun hideOverlays() {
        // View changes are posted to the UI thread, so this method may be called from any thread.
        runOnUiThread {
            binding?.layoutTopBar?.toGone()
            binding?.layoutBottomBar?.toGone()
            hideStatusBar()
        }
    }

    fun onTapAspectRatioFullScreen() {
        AppLogger.d("@@LiveSessionActivity", "onTapAspectRatioFullScreen: ")

        // The visibility of fullScreenContainer decides which way the toggle goes.
        if (binding?.fullScreenContainer?.isVisible == true)
            exitFullScreen()
        else enterFullScreen()
    }

    fun setVolumeControl() {
        AppLogger.d("@@LiveSessionActivity", "setVolumeControl: ")

        // The tag stores the shown state. It starts unset, which is not true, so the first call
        // shows the control.
        if (binding?.layoutVolumeControl?.root?.tag == true) {
            binding?.layoutVolumeControl?.root?.tag = false
            binding?.layoutVolumeControl?.root?.toGone()
        } else {
            binding?.layoutVolumeControl?.root?.tag = true
            binding?.layoutVolumeControl?.root?.toVisible()
        }
    }

    fun restoreMuteState() {
        if (isVideoMuted) {
            runOnUiThread {
                showPausedMessage()
            }
        }

        if (isMuted) {
            // The mic state is pushed only when muted. notifyMediaStateRestored is called in every
            // case.
            mLiveSessionViewModel.updateMicState(isMuted)
            runOnUiThread {
                showMicDisabledToast()
            }
        }


        mLiveSessionViewModel.notifyMediaStateRestored()
    }

    fun hideStatusBar() {
        AppLogger.d("@@LiveSessionActivity", "hideStatusBar: ")

        // This assignment replaces all other UI flags with FULLSCREEN alone.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        // Each call replaces the previous listener. Every visibility change is passed to
        // scheduleHideSystemUi.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            scheduleHideSystemUi(visibility)
        }
    }

    fun pausePlayer() {
        AppLogger.d("@@LiveSessionActivity", "pausePlayer: ")
        // simpleExoplayer is lateinit, so reading it before assignment would throw. When no player
        // was created, this does nothing.
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.playWhenReady = false
        }
    }

    fun setWebRtcScalingType() {
        AppLogger.d("@@LiveSessionActivity", "setWebRtcScalingType: current scaling: ${mLiveSessionViewModel.getScalingType()}")

        // The surface is pinned horizontally to videoContainer with vertical constraints cleared,
        // and it fills its parent before the scaling changes.
        binding?.surfaceContainer?.run {
            (layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = binding?.videoContainer?.id!!
                endToEnd = binding?.videoContainer?.id!!
                topToTop = ConstraintLayout.LayoutParams.UNSET
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                endToStart = ConstraintLayout.LayoutParams.UNSET
                width = ConstraintLayout.LayoutParams.MATCH_PARENT
                height = ConstraintLayout.LayoutParams.MATCH_PARENT
                layoutParams = this
            }
        }

        // This alternates between FIT and FILL. Any other stored value leaves the scaling
        // unchanged.
        if (mLiveSessionViewModel.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FIT.name) {
            mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
            binding?.surfaceViewRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            AppLogger.d("@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}")

            binding?.surfaceViewRenderer?.requestLayout()
        } else if (mLiveSessionViewModel.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FILL.name) {
            mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT.name)
            binding?.surfaceViewRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            AppLogger.d("@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}")

            binding?.surfaceViewRenderer?.requestLayout()
        }
    }

    fun leaveRoom() {
        val listener = object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                onHmsError(error, HmsErrorCode.HMS_ERR_END_ROOM)
                // The session finishes on both error and success. If getSdk returns null, neither
                // callback runs and the session is not finished here.
                finishSession()
            }

            override fun onSuccess() {
                finishSession()
            }
        }
        val hmsSdk: HMSSDK? = HmsManager.getSdk()
        hmsSdk?.leave(listener)
    }

    fun performCleanUp(delay: Long) {
        AppLogger.d("@@LiveSessionActivity", "performCleanUp")

        // All teardown is deferred by the given delay through postDelayedIfAlive.
        return postDelayedIfAlive(
            {
                try {
                    try {
                        if (isTutorMode()) {
                            setIsSessionEnded(true)
                            releaseTutorResources()
                        }

                        //[START] ::: clean up of SimpleExoPlayer
                        if (!isTutorMode() && ::simpleExoplayer.isInitialized) {
                            simpleExoplayer.playWhenReady = false
                            simpleExoplayer.stop()
                            simpleExoplayer.clearMediaItems()
                            simpleExoplayer.clearVideoSurface()
                            simpleExoplayer.release()
                            binding?.playerView?.player = null
                            binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                        }
                        //[END] ::: clean up of SimpleExoPlayer

                        val hmsSdk = HmsManager.getSdk()
                        hmsSdk?.leave()
                        setIsLeaving(true)
                        getSessionClient()?.dismiss()
                        getExitDialog()?.dismiss()

                        releaseSessionResources()

                        // stopMediaProjection is called only on API 29 (Q) and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            stopMediaProjection()
                        }

                        setAudioEnabled(true)
                        mLiveSessionViewModel.setSessionRunning(false)
                        setIsCameraOn(false)

                        // Dispose only once. Later additions to a disposed composite are dropped.
                        if (!getCompositeDisposable().isDisposed) {
                            getCompositeDisposable().dispose()
                        }

                        mLiveSessionViewModel.setChatListening(false)
                        mLiveSessionViewModel.clearChatReference()

                        // Only the non-tutor path finishes the activity here. In tutor mode,
                        // finishing is left to other code.
                        if (!isTutorMode()) {
                            finishSession()
                        }
                    } catch (e: Exception) {
                        AppLogger.e("@@LiveSessionActivity", "cleanup_exception: $e")

                        Bundle().run {
                            putString("liveSessionID", pendingAction.toString())
                            putString("methodName", "performCleanUp()")
                            putString("URL", hlsUrl)
                            putString("userType", getLayoutMode().toString())
                            e.printStackTrace()
                            putString("error", e.toString())
                            mLiveSessionViewModel.logEvent(this@LiveSessionActivity, "cleanup_exception", this)
                        }

                        finish()
                    }
                } finally {
                    viewModelStore.a()
                }
            },
            delay
        )
    }
}

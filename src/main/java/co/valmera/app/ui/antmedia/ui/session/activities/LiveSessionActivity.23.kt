package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.media.projection.MediaProjectionManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import base.app.core.databinding.LiveSessionBinding
import base.app.core.ui.common.utils.ViewUtils
import base.app.core.ui.feature.liveclass.model.EndLiveClassRequest
import base.app.core.ui.live.session.module.chat.ChatCountManager
import base.app.core.ui.live.session.module.hms.HmsMetaDataRepository
import base.app.core.ui.live.session.module.viewmodel.LiveSessionViewModel
import base.app.core.utils.AppLogger
import c.b.a.c_2
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.error.HMSException
import live.hms.video.utils.SharedEglContext
import org.webrtc.RendererCommon

class LiveSessionActivity : BaseActivity(), MediaSourceFactory, HMSUpdateListener, View.OnClickListener, Player.Listener {

    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var isHandraiseEnabled = false
    var isPollActive = false

    var isPollEnabled = false
    var selectedIndex: Int = -1

    var sessionToken: String? = null
    var isTutor: Boolean = false

    var isMicMuted: Boolean = false
    var isCamMuted: Boolean = false
    var isAudioEnabled: Boolean = false

    var canGoBack: Boolean = false

    var classId = -1
    var isNoGushEnabled: Int = 1
    var connectionHandler: c_2? = null
    var fallbackAlertDialog: c_2? = null
    var exitDialog: c_2? = null

    var mediaProjectionManager: MediaProjectionManager? = null

    var agoraFlag: Int? = -1

    var paramList: ParamList = ParamList()
    var isJoinedPath: Boolean = false

    override fun onStop() {
        // Audio and video are turned off in onStop only when isAudioEnabled is false. Tutors keep
        // their media if the session has already ended. Students stop the player instead.
        // super.onStop runs last in every case.
        if (!isAudioEnabled) {
            if (isTutor) {
                if (!getViewModel(this).isSessionEnded()) {
                    HmsMetaDataRepository.hmsManager.setAudioEnabled(false)
                    HmsMetaDataRepository.hmsManager.setVideoEnabled(false)
                }
            } else {
                stopExoplayer()
            }
        }
        super.onStop()
    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        AppLogger.debug(
            "@@LiveSessionActivity",
            "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}"
        )

        if (isTutor) {
            // First participant whose HMS id matches the peer, if any
            var hmsRoom: RoomParticipants? = null
            ChatCountManager.getInstance().getParticipants().forEach {
                if (hmsRoom == null && peer.customerUserID == it.getHmsUniqueID()) {
                    hmsRoom = it
                }
            }
            // Mute state changes only when a matching participant exists. If no participant has
            // this peer's HMS id, the update is dropped without notice.
            when (type) {
                HMSTrackUpdate.TRACK_MUTED -> {
                    hmsRoom?.apply {
                        setMuted(true)
                        getViewModel(this@LiveSessionActivity).updateParticipant(this)
                    }
                }

                HMSTrackUpdate.TRACK_UNMUTED -> {
                    hmsRoom?.apply {
                        setMuted(false)
                        getViewModel(this@LiveSessionActivity).updateParticipant(this)
                    }
                }

                HMSTrackUpdate.TRACK_ADDED -> {
                    AppLogger.debug("@@LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")
                    if (peer is HMSLocalPeer && track.source == "regular") {
                        // Deferred with zero delay instead of run inline in the SDK callback. Only
                        // the local peer's track whose source is "regular" is attached to the
                        // preview surface. Local tracks with any other source, and all remote
                        // tracks, are ignored on the tutor side.
                        postDelayedIfAlive({
                            setLocalVideoTrack(this, (peer as HMSLocalPeer).videoTrack)
                            getBinding(this@LiveSessionActivity)?.surfaceView?.let {
                                getLocalVideoTrack(this@LiveSessionActivity)?.addSink(it)
                            }
                        }, 0)
                    }
                }

                else -> {}
            }
        } else {
            // Students get every track update type, not just the three above, and handle them in
            // onStudentTrackUpdate.
            postDelayedIfAlive({
                onStudentTrackUpdate(type, peer, track)
            }, 0)

        }
    }

    fun doAntMediaTask() {
        AppLogger.debug("@@LiveSessionActivity", "doAntMediaTask: ")
        // initSession runs at most once. It is skipped once the task is marked done or while it is
        // marked running. The running flag is set only after initSession returns.
        if (!getViewModel(this).isAntMediaTaskDone()) {
            if (!getViewModel(this).isAntMediaTaskRunning()) {
                initSession()
                getViewModel(this).setAntMediaTaskRunning(true)
            }
        }
    }

    fun observeInternetConnection() {
        AppLogger.debug("@@LiveSessionActivity", "observeInternetConnection: ")
        getViewModel(this).getNetworkMonitor()?.connectivity?.observe(this) { isConnected ->
            onNetworkStateChanged(this, isConnected)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setClickListeners() {
        AppLogger.debug("@@LiveSessionActivity", "setClickListeners: ")
        binding?.tvStartClass?.setOnClickListener(this@LiveSessionActivity)
        binding?.tvLeaveClass?.setOnClickListener(this@LiveSessionActivity)
        binding?.tvRetry?.setOnClickListener(this@LiveSessionActivity)
        binding?.tvEndClass?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.tvChat?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivChat?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.tvParticipantCount?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivParticipants?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.tvPoll?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivPoll?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivMic?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.tvHandRaise?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivHandRaise?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivCamera?.setOnClickListener(this@LiveSessionActivity)
        binding?.ivBack?.setOnClickListener(this@LiveSessionActivity)
        binding?.tvReconnect?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivSwitchCamera?.setOnClickListener(this@LiveSessionActivity)
        binding?.chatLayout?.ivCloseChat?.setOnClickListener(this@LiveSessionActivity)
        binding?.chatLayout?.tvChatTab?.setOnClickListener(this@LiveSessionActivity)
        binding?.chatLayout?.tvQuestionsTab?.setOnClickListener(this@LiveSessionActivity)
        binding?.controls?.ivScreenShare?.setOnClickListener(this@LiveSessionActivity)
        binding?.chatLayout?.tvSendMessage?.setOnClickListener(this@LiveSessionActivity)
        binding?.tvJoinClass?.setOnClickListener(this@LiveSessionActivity)
        val gdGesture =
            GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent?): Boolean {
                    AppLogger.debug("@@LiveSessionActivity", "onDoubleTap: ${e?.action}")
                    // A double tap acts only when both the overlay and the bottom panel are
                    // hidden. It is still consumed (returns true) when neither condition holds.
                    if (getBinding(this@LiveSessionActivity)?.flOverlay?.visibility == View.GONE && getBinding(
                            this@LiveSessionActivity
                        )?.layoutBottomPanel?.visibility == View.GONE
                    ) {
                        handleDoubleTap(this@LiveSessionActivity)
                    }
                    return true
                }

                override fun onSingleTapUp(e: MotionEvent?): Boolean {
                    AppLogger.debug("@@LiveSessionActivity", "onSingleTapUp: ")
                    onResetRequested(this@LiveSessionActivity)
                    this@LiveSessionActivity.hideKeyboard()
                    return super.onSingleTapUp(e)
                }
            })

        // All touches on the video container go through the gesture detector, so taps there drive
        // the reset and double-tap handling.
        binding?.flVideoContainer?.setOnTouchListener { view, event ->
            onGestureTouch(gdGesture, view, event)
        }
    }

    fun endSessionForAll() {
        val hmsSdk: HMSSDK? = HmsMetaDataRepository.hmsManager.getHmsSdk()
        hmsSdk?.endRoom(
            "Tutor ended session! Thanks for coming!",
            true,
            object : HMSActionResultListener {
                // If ending the room fails, only the loader is hidden. The session stays live and
                // onRoomEnded is not called.
                override fun onError(error: HMSException) {
                    AppLogger.error("@@LiveSessionActivity", "endRoom: Error: $error")
                    hideLiveClassStudentLoader()
                }

                override fun onSuccess() {
                    // The sink is detached before the surface is released, so the track never
                    // renders into a released view.
                    if (getViewModel(this@LiveSessionActivity).isVideoEnabled()) {
                        getBinding(this@LiveSessionActivity)?.surfaceView?.let {
                            getLocalVideoTrack(this@LiveSessionActivity)?.removeSink(it)
                        }
                        getBinding(this@LiveSessionActivity)?.surfaceView?.release()
                    }
                    onRoomEnded(this@LiveSessionActivity)
                }
            })
    }

    fun startSessionIfNeeded() {
        // prepareSession must run before startSession. Both calls are skipped once the session is
        // started, so repeated calls are harmless.
        if (!getViewModel(this).isSessionStarted()) {
            getViewModel(this).prepareSession()
            getViewModel(this).startSession()
        }
    }

    fun showMicStatus() {
        if (!getViewModel(this).isSessionEnded()) {
            if (getViewModel(this).isMicEnabled()) {
                // View changes are moved to the main dispatcher, so this method can be called from
                // any thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    getBinding(this@LiveSessionActivity)?.controls?.ivMic?.let {
                        ViewUtils.show(it)
                    }
                    getBinding(this@LiveSessionActivity)?.controls?.ivMic?.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme)
                    )
                    getBinding(this@LiveSessionActivity)?.controls?.ivMic?.isClickable = true
                }
            }
        }
    }

    fun endLiveSession() {
        AppLogger.debug("@@LiveSessionActivity", "endLiveSession: ")
        showLiveClassLoader()
        // Mode 1 ends the class by entity name and class id. Other modes register the response
        // observer before the end request is sent, so the result is observed.
        if (getDataManager().getLiveClassMode() == 1) {
            getViewModel(this).endLiveClassByEntity(
                EndLiveClassRequest(
                    paramList.entityName,
                    classId
                )
            )
        } else {
            getViewModel(this).getEndLiveClassResponse().observe(this) { response ->
                onEndLiveSessionSuccess(this, response)
            }
            getViewModel(this).endLiveClass(classId, null, agoraFlag)
        }
    }

    fun initSurfaceView() {
        AppLogger.debug("@@LiveSessionActivity", "initSurfaceView: ")
        binding?.surfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        // The view model keeps the same scaling type as a string, so it matches what the surface
        // uses.
        getViewModel(this).setScalingType("SCALE_ASPECT_FILL")
        // Mirroring applies only to the tutor, and only when the camera facing value is 1.
        if (isTutor && getViewModel(this).getCameraFacing() == 1) {
            binding?.surfaceView?.setMirror(true)
        }
        // Init runs after scaling and mirroring are set and uses the SDK's shared EGL context.
        binding?.surfaceView?.init(SharedEglContext.context, null)
    }

    fun observeInternetFlowNotWorkingDialog() {
        AppLogger.debug("@@LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")
        // The dialog is built once and reused. The observer below is added on every call.
        if (fallbackAlertDialog == null) {
            requireFromMethod(6, "initialiseFallbackAlertDialog")
            fallbackAlertDialog = createNetworkErrorDialog()
        }
        getViewModel(this).getInternetFlowWorking().observe(this) { isInternetWorking ->
            onInternetFlowChanged(this, isInternetWorking)
        }
    }

    fun setDefaultParticipantCountForTutor() {
        if (getViewModel(this).isParticipantCountEnabled() && isTutor) {
            AppLogger.debug("@@LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            // Shows a count built from (1, 1) before any participant data arrives. It is
            // tutor-only and depends on the count feature being enabled.
            binding?.controls?.tvParticipantCount?.text = getViewModel(this@LiveSessionActivity).formatParticipantCount(
                1,
                1
            )
        }
    }

    fun showOnUiThread(message: String?) {
        // Posted to the UI thread, so callers on background threads can show connection messages.
        runOnUiThread {
            showConnectionMessage(this, message)
        }
    }
}

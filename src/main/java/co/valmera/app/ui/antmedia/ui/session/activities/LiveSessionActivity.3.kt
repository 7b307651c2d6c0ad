package co.valmera.app.ui.antmedia.ui.session.activities

import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import c.b.a.c_2
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.material.snackbar.Snackbar
import lib.app.common.databinding.LiveSessionBinding
import lib.app.common.ui.live.session.main.chat.ChatCountManager
import co.valmera.app.ui.antmedia.ui.session.activities.BitratePopupMenu
import lib.app.common.ui.live.session.main.viewmodel.LiveSessionViewModel
import lib.app.common.ui.utils.view.ViewUtils
import lib.app.common.utils.AppLogger
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import m.a.a.a

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var courseName: String= ""
    private var binding: LiveSessionBinding? = null
    private var simpleExoPlayer: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Besides bounding buffering, this 7000 ms is also the delay before fullscreen is reapplied in
     * scheduleHideSystemUi.
     */
    private var bufferTimeoutMs: Long = 7000
    private var defaultStreamUrl: String = ""

    private var isHostPresent = false

    private var isTutor = false
    private var isBuffering = false
    private var isAutoExit = false
    private var hasPendingRefresh = false

    private var selectedIndex: Int = -1
    private var bitrateIndex: Int = -1

    private var isExoRestarting = false

    private var sessionToken: String? = null

    private var agoraFlag: Int? = -1
    private var roomTitle: String = ""
    private var hasJoined = false

    private var classId: Int = -1

    private var isAudioEnabled = false
    private var isCameraOn = false

    private var snackbar: Snackbar? = null
    private var isMuted = false
    private var isCameraOff = false
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isAudioMuted = false
    private var localVideoTrack: HMSVideoTrack? = null
    private var connectionHandler: c_2? = null
    private var joinDialog: c_2? = null
    private var alertDialog: c_2? = null
    private var exitDialog: c_2? = null
    private var bitratePopupMenu: BitratePopupMenu? = null
    private var createdPollData: CreatedPollData? = null
    private var selectedOption: OptionData? = null
    private var isPollActive = false
    private var pollResults = ArrayList<PollResultData>()
    private var messageQueue: a? = null
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private var isRecording = false
    private var isInternetLost = false
    private var endTimeMillis: Long = 0L

    private var paramList: ParamList = ParamList()
    private var mediaProjectionManager: MediaProjectionManager?= null

    companion object {

        @JvmStatic
        fun onStartSessionResponse(activity: LiveSessionActivity, response: String) {
            // This is a substring match, so any response text containing "success" counts as
            // started. Anything else does nothing here.
            if(response.contains("success")){
                activity.onStartSessionResponse()
                // The floating animation starts only after the start response has been handled.
                activity.startFloatingAnimation()

                // The session is marked started only when a live class id exists. The id is
                // converted with toInt before being passed on.
                activity.mLiveSessionViewModel.getLiveClassId()?.let {
                    activity.mLiveSessionViewModel.markSessionStarted(it.toInt())
                }
            }

        }

        @JvmStatic
        fun getStartDialog(activity: LiveSessionActivity): c_2? = activity.connectionHandler

        @JvmStatic
        fun reportException(activity: LiveSessionActivity, e: Exception, isPlayer: Boolean) {
            activity.reportExceptionInternal(e, isPlayer)
        }

        @JvmStatic
        fun onPublishStarted(streamId: String?) {
            AppLogger.d("@@LiveSessionActivity", "onPublishStarted: $streamId")
            // A null stream id is logged but sends no chat event.
            if (streamId != null) {
                ChatCountManager.getInstance().sendEvent(false, 154, streamId)
            }
        }

        @JvmStatic
        fun mainHandler(activity: LiveSessionActivity): Handler = activity.mainHandler

        @JvmStatic
        fun reportPlaybackError(activity: LiveSessionActivity, exoError: ExoPlaybackException, isPlayer: Boolean) {
            activity.reportPlayerError(exoError, isPlayer)
        }

        @JvmStatic
        fun getLocalVideoTrack(activity: LiveSessionActivity): HMSVideoTrack? = activity.localVideoTrack

        @JvmStatic
        fun stopFlowAndPush(activity: LiveSessionActivity) = activity.initSurfaceView()

        @JvmStatic
        fun getPlaybackError(activity: LiveSessionActivity): Int = activity.selectedIndex

        @JvmStatic
        fun retryOpenStream(activity: LiveSessionActivity) = activity.restartExoPlayer()

        @JvmStatic
        fun getBinding(activity: LiveSessionActivity)  = activity.binding

        @JvmStatic
        fun setCameraOff(activity: LiveSessionActivity, cameraOff: Boolean) { activity.isCameraOff = cameraOff }

        @JvmStatic
        fun getViewModel(activity: LiveSessionActivity) = activity.mLiveSessionViewModel

        @JvmStatic
        fun setAudioEnabled(activity: LiveSessionActivity, isEnabled: Boolean) { activity.isAudioEnabled = isEnabled }

        @JvmStatic
        fun getExitDialog(activity: LiveSessionActivity) = activity.exitDialog

        @JvmStatic
        fun setPublisherHelper(activity: LiveSessionActivity, helper: BitratePopupMenu?) { activity.bitratePopupMenu = helper }

        @JvmStatic
        fun hideOverlayLayout(activity: LiveSessionActivity) {
            // With no binding or overlay this does nothing.
            activity.binding?.layoutNetworkError?.root?.let { ViewUtils.hide(it) }
        }

        @JvmStatic
        fun getSelectedOption(activity: LiveSessionActivity): OptionData? = activity.selectedOption

        @JvmStatic
        fun setRecording(activity: LiveSessionActivity, isRecording: Boolean) { activity.isRecording = isRecording }

        @JvmStatic
        fun getParamList(activity: LiveSessionActivity) = activity.paramList

        @JvmStatic
        fun setMuted(activity: LiveSessionActivity, muted: Boolean) { activity.isMuted = muted }

        @JvmStatic
        fun showPausedMessage(activity: LiveSessionActivity) {
            val pausedView = activity.binding?.tvPausedVideo
            pausedView?.text = activity.resources.getText(R.string.you_paused_video)
            pausedView?.visibility = View.VISIBLE
        }

        @JvmStatic
        fun scheduleHideSystemUi(activity: LiveSessionActivity, flags: Int) {
            // Fullscreen is reapplied only when the incoming flags lack it. The delay is
            // bufferTimeoutMs (7000 ms by default), and the assignment replaces every other
            // visibility flag with FULLSCREEN alone.
            if ((flags and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                activity.postDelayedIfAlive(
                    { activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN },
                    activity.bufferTimeoutMs
                )
            }
        }

        @JvmStatic
        fun getRetryCount(activity: LiveSessionActivity): Int = activity.bitrateIndex

        @JvmStatic
        fun setAutoExit(activity: LiveSessionActivity,autoExit: Boolean) { activity.isAutoExit = autoExit }

        @JvmStatic
        fun showMicDisabledToast(activity: LiveSessionActivity) {
            val message = """${activity.getString(R.string.mic_disabled)}"""
            activity.showCustomToastMessage(message, R.drawable.ic_new_microphone_toast_off)
        }

        @JvmStatic
        fun getPlayer(activity: LiveSessionActivity): SimpleExoPlayer? = activity.simpleExoPlayer

        @JvmStatic
        fun setStreamUrl(activity: LiveSessionActivity, url: String) { activity.courseName = url }

        @JvmStatic
        fun onTourSkipClick(activity: LiveSessionActivity, it: View?) {
            activity.messageQueue?.d()
        }

        @JvmStatic
        fun getSnackbar(activity: LiveSessionActivity): Snackbar? = activity.snackbar

        @JvmStatic
        fun setSessionToken(activity: LiveSessionActivity, token: String?) { activity.sessionToken = token }

        @JvmStatic
        fun onTourNextClick(activity: LiveSessionActivity, it: View?) {
            activity.messageQueue?.e()?.u()
        }

        @JvmStatic
        fun getTrackSelector(activity: LiveSessionActivity): DefaultTrackSelector? = activity.trackSelector

        @JvmStatic
        fun setStreamName(activity: LiveSessionActivity, name: String) { activity.defaultStreamUrl = name }

        /**
         * Steps run in this order. initViews comes before any listener or observer is attached.
         */
        @JvmStatic
        fun runStartupSteps(activity: LiveSessionActivity) {
            activity.initViews()
            activity.setupListeners()
            activity.observeErrors()
            activity.observeParticipantCount()
            activity.subscribeToEvents()
            activity.observeInternetFlowNotWorkingDialog()
            activity.observeViewModel()
        }

        @JvmStatic
        fun getTimeoutMs(activity: LiveSessionActivity) = activity.bufferTimeoutMs

        @JvmStatic
        fun setHostPresent(activity: LiveSessionActivity, isHostPresent: Boolean) { activity.isHostPresent = isHostPresent }

        @JvmStatic
        fun handlePlaybackState(activity: LiveSessionActivity, state: Int) = activity.updateSpeakerIcon(state)

        @JvmStatic
        fun setLocalVideoTrack(activity: LiveSessionActivity, localVideoTrack: HMSVideoTrack?) { activity.localVideoTrack = localVideoTrack }

        @JvmStatic
        fun revertUIState(activity: LiveSessionActivity) = activity.bindViews()

        @JvmStatic
        fun updateParticipant(activity: LiveSessionActivity, localPeerID: Int, isAudioEnabled: Boolean) {
            activity.setMenuVisibility(localPeerID, isAudioEnabled)
        }

        @JvmStatic
        fun onUnreadCountChanged(activity: LiveSessionActivity, count: Int) {
            // A positive count shows the badge only while the chat fragment is hidden, capped as
            // text at "99+" (for example, 150 shows "99+" and 42 shows "42"). If chat is open, the
            // count is cleared instead of shown. A zero or negative count writes the text and then
            // hides the badge.
            if (count > 0) {
                if (!activity.getChatFragment().isVisible) {
                    activity.binding?.tvUnreadCount?.let { ViewUtils.show(it) }
                    if (count > 99) {
                        activity.binding?.tvUnreadCount?.text = "99+"
                    } else {
                        activity.binding?.tvUnreadCount?.text = count.toString()
                    }
                } else {
                    ChatCountManager.getInstance().clearUnreadCount()
                }
            } else {
                if (count > 99) {
                    activity.binding?.tvUnreadCount?.text = "99+"
                } else {
                    activity.binding?.tvUnreadCount?.text = count.toString()
                }
                activity.binding?.tvUnreadCount?.let { ViewUtils.hide(it) }
            }
        }

        @JvmStatic
        fun updateChatBadge(activity: LiveSessionActivity) = activity.hideMicStatus()

        @JvmStatic
        fun setSelectedOption(activity: LiveSessionActivity, selectedOption: OptionData?) { activity.selectedOption = selectedOption }

        @JvmStatic
        fun dismissSnackbar(ctx: LiveSessionActivity) {
            val snackbarInstance = ctx.snackbar
            if (snackbarInstance != null && snackbarInstance.K()) {
                snackbarInstance.w()
            }
        }

        @JvmStatic
        fun getStartedHmsSession(success: Boolean, activity: LiveSessionActivity) {
            // A failed start does nothing here, so earlier poll results stay in place.
            if (success) {
                // Results are reset before the countdown starts, so the new poll never shows
                // answers from a previous one.
                activity.pollResults = arrayListOf()
                activity.createdPollData?.let { poll ->
                    // Poll duration is in seconds, 60 when not set
                    activity.startCountdown((poll.duration ?: 60) * 1000L)
                    activity.getPollViewModel().setPollStarted(true)
                    // The poll is published after the countdown and the started flag are set up.
                    activity.mLiveSessionViewModel.publishPoll(activity.createdPollData,true)
                }
            }
        }

        @JvmStatic
        fun notifyPollEnded(activity: LiveSessionActivity) = activity.clearPollState()

        @JvmStatic
        fun setPollActive(activity: LiveSessionActivity, active: Boolean) {activity.isPollActive = active }

        @JvmStatic
        fun onStartError(activity: LiveSessionActivity, message: String?) {
            // A null or empty message falls back to the generic retry text. Tutors see it in the
            // connection dialog, and everyone else sees a banner.
            val msg = message?.takeIf { it.isNotEmpty() } ?: activity.getString(R.string.something_went_wrong_try_again)
            if(activity.isTutor){
                activity.connectionHandler?.i(msg)
                activity.connectionHandler?.show()
            }else{
                activity.showBanner(msg)
            }
        }

        @JvmStatic
        fun resetUi(activity: LiveSessionActivity) = activity.hideVideoBottomTopViews()

        @JvmStatic
        fun setLastErrorCode(activity: LiveSessionActivity, retryCount: Int) { activity.bitrateIndex = retryCount }

        @JvmStatic
        fun getExistingSessionFetched(activity: LiveSessionActivity, response: GetExistingSessionResponseModel) {
            // Session data is applied before joining, so the join step sees the fetched session
            // rather than the earlier state.
            activity.applySessionData(response.existingData)
            activity.joinHmsSession()
        }

        @JvmStatic
        fun onJoinError(activity: LiveSessionActivity, message: String?) {
            // Same fallback as onStartError, but the message always goes to the join dialog,
            // whatever the role.
            val msg = message?.takeIf { it.isNotEmpty() } ?: activity.getString(R.string.something_went_wrong_try_again)
            activity.joinDialog?.i(msg)
            activity.joinDialog?.show()
        }

        @JvmStatic
        fun onResumeFlow(activity: LiveSessionActivity) = activity.resetPendingState()

        @JvmStatic
        fun setWaitingForHost(activity: LiveSessionActivity, isWaiting: Boolean) { activity.isBuffering = isWaiting }

        @JvmStatic
        fun getExistingSessionRestored(activity: LiveSessionActivity, res: GetExistingSessionResponseModel) {
            activity.applySessionData(res.existingData)
            activity.joinHmsSession()
        }

        @JvmStatic
        fun onStartErrorResponse(activity: LiveSessionActivity, errorResponse: ErrorResponses) {
            // Only codes 0, 1 and 2 are handled; any other code is ignored. For tutors the dialog
            // is shown and then the session screen is finished. Code 2 uses alertDialog rather
            // than connectionHandler.
            val code = errorResponse.code
            when (code) {
                0 -> {
                    // Code 0 sets hasJoined to true for every role before the tutor check.
                    activity.hasJoined = true
                    if(activity.isTutor){
                        activity.connectionHandler?.i(activity.getString(R.string.failed_to_join_the_live_session))
                        activity.connectionHandler?.show()
                        activity.finishSessionScreen()
                    }else{
                        activity.bindSessionInfo(code,activity.getString(R.string.failed_to_join_the_live_session))
                    }
                }
                1 -> {
                    if(activity.isTutor){
                        activity.connectionHandler?.i(activity.getString(R.string.failed_to_start_the_live_session))
                        activity.connectionHandler?.show()
                        activity.finishSessionScreen()
                    }else{
                        activity.bindSessionInfo(code,activity.getString(R.string.failed_to_start_the_live_session))
                    }
                }
                2 -> {
                    if(activity.isTutor){
                        activity.alertDialog?.i(activity.getString(R.string.failed_to_end_the_live_session))
                        activity.alertDialog?.show()
                        activity.finishSessionScreen()
                    }else{
                        activity.bindSessionInfo(code,activity.getString(R.string.failed_to_start_the_live_session))
                    }


                }
            }
        }

        @JvmStatic
        fun startQualityMonitor(activity: LiveSessionActivity) {
            activity.initWebRtc()
        }

        @JvmStatic
        fun setPollEnabled(activity: LiveSessionActivity, isPollEnabled: Boolean) {activity.isExoRestarting = isPollEnabled }

        @JvmStatic
        fun onExistingSessionLoaded(activity: LiveSessionActivity, model: GetExistingSessionResponseModel?) {
            // runOnUiThread runs the refresh inline when already on the main thread. From any
            // other thread it is posted, so setParticipantsViews may run first. The model argument
            // is not used.
            activity.runOnUiThread { refreshDescription(activity) }
            activity.setParticipantsViews()
        }

        @JvmStatic
        fun onCloseClick(activity: LiveSessionActivity, ignored: View?) = activity.finish()

        @JvmStatic
        fun onEndSessionRequested(activity: LiveSessionActivity) {
            activity.apply {
                callEndSession()
            }
        }

        @JvmStatic
        fun setJoined(activity: LiveSessionActivity, joined: Boolean) { activity.hasJoined = joined }

        /**
         * The refresh ends by calling joinHmsSession, so every call from onExistingSessionLoaded
         * also starts a join.
         */
        @JvmStatic
        fun refreshDescription(activity: LiveSessionActivity) {

            // The title is read from the view model twice: once to store it in roomTitle and once
            // for the title view.
            activity.roomTitle = activity.mLiveSessionViewModel.getSessionTitle()

            activity.binding?.layoutControls?.tvTitle?.text = activity.mLiveSessionViewModel.getSessionTitle()

            activity.mLiveSessionViewModel.fetchSessionDetails()

            activity.joinHmsSession()

        }

        @JvmStatic
        fun onOptionClick(selectedIndex: Int, activity: LiveSessionActivity, anchor: View?) {
            // Index 0 joins, 1 starts and 2 ends the session. Other indices do nothing.
            when (selectedIndex) {
                0 -> activity.joinHmsSession()
                1 -> activity.callStartSession()
                2 -> activity.endLiveSession()
            }
        }

        @JvmStatic
        fun releasePlayer(activity: LiveSessionActivity) = activity.endSession()

        @JvmStatic
        fun setSnackbar(activity: LiveSessionActivity, snackbar: Snackbar) { activity.snackbar = snackbar }

        @JvmStatic
        fun onInternetStateChanged(activity: LiveSessionActivity, isConnected: Boolean) {
            // The live state is pushed on every connectivity change, including reconnects. A null
            // session state counts as not live.
            activity.mLiveSessionViewModel.setLiveState(activity.mLiveSessionViewModel.getSessionState()?.isLive == true)
            if (!isConnected) {
                // The error message is posted with zero delay through postDelayedIfAlive rather
                // than shown inline.
                activity.postDelayedIfAlive({
                    showErrorMessage(activity, activity.getString(R.string.no_internet_error))
                }, 0L)
                // Tutors report the drop to the view model; otherwise it is kept pending
                if (activity.isTutor) {
                    activity.isInternetLost = true
                    activity.mLiveSessionViewModel.setInternetLost(true)
                } else {
                    activity.hasPendingRefresh = true
                }
            }
        }

        @JvmStatic
        fun onGestureTouch(gestureDetector: GestureDetector, view: View?, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        @JvmStatic
        fun getRetryAttempts(activity: LiveSessionActivity): Int? = activity.agoraFlag

        @JvmStatic
        fun setPendingStop(activity: LiveSessionActivity, pending: Boolean) { activity.hasPendingRefresh = pending }

        @JvmStatic
        fun isCameraOff(activity: LiveSessionActivity): Boolean = activity.isCameraOff

        @JvmStatic
        fun setVideoEnabled(activity: LiveSessionActivity, enabled: Boolean) { activity.isCameraOn = enabled }
    }

}

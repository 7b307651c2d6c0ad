package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import co.valmera.app.R
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.events.LiveEvent
import co.valmera.app.ui.antmedia.events.OnClassStarted
import co.valmera.app.ui.antmedia.events.OnPollCreated
import co.valmera.app.ui.antmedia.events.OnPollEndedWithResult
import co.valmera.app.ui.antmedia.events.OnStartSession
import co.valmera.app.ui.antmedia.events.OnTimerTick
import co.valmera.app.ui.antmedia.events.OnTutorAudioDisabled
import co.valmera.app.ui.antmedia.events.OnTutorAudioEnabled
import co.valmera.app.ui.antmedia.events.OnTutorDisconnected
import co.valmera.app.ui.antmedia.events.OnTutorEndedSession
import co.valmera.app.ui.antmedia.events.OnTutorVideoDisabled
import co.valmera.app.ui.antmedia.events.OnTutorVideoEnabled
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.hms.sdk.HmsClient
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.views.ViewUtils
import co.valmera.app.ui.common.views.dialogs.DialogListener
import co.valmera.app.ui.tutor.v1.models.EndSessionRequest
import co.valmera.app.utils.AppLogger
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import m.a.a.a
import m.a.a.e.c_2
import javax.inject.Inject

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    companion object

    var isAudioEnabled: Boolean = false
    var resumeWindow = 0
    var resumePosition = 0L
    var isTutor: Boolean = false
    var queue: a? = null
    var isMicMuted = false
    var countDownTimer: CountDownTimer? = null

    @Inject
    lateinit var dataManager: UserPrefs
    var isCountDownRunning = false
    var lastPlaybackPosition = 0L
    var retryDialog: AlertDialog? = null
    var canGoBack: Boolean = false
    var hasJoined: Boolean = false
    private var binding: LiveSessionBinding? = null
    var isPollActive3 = false
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isPlayerReady = false
    var isSessionEnding = false
    var dialogListener: DialogListener? = null
    private lateinit var simpleExoplayer: SimpleExoPlayer
    var disconnectingDialog: DisconnectingDialog? = null
    var currentState = -1
    var selectedIndex = -1
    var classId = -1
    /**
     * This value is the delay before the tutor mic messages are added to the session chat.
     */
    var bufferTimeoutMs = 7000L
    var defaultStreamUrl: String = ""
    /**
     * Nullable, and passed as-is to endSession.
     */
    var agoraFlag: Int? = -1
    var paramList = ParamList()

    private fun onLiveEvent(activity: LiveSessionActivity, event: LiveEvent?) {
        if (event is OnClassStarted) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnClassStarted")
            activity.mLiveSessionViewModel.setClassLive(true)
            activity.mLiveSessionViewModel.setStreamId(event.streamId);
            // Built from the event fields, so baseUrl "B" and streamId "42" give
            // "B/streams/42_adaptive.m3u8".
            activity.defaultStreamUrl = "${event.baseUrl}/streams/${event.streamId}_adaptive.m3u8";
            AppLogger.d("@@LiveSessionActivity", "Player URL: " + activity.defaultStreamUrl);

            activity.startSessionIfNeeded()

            // The guard on isPlayerInitialized stops a repeated OnClassStarted from building a
            // second player. The waiting-for-tutor state is cleared in the same posted block.
            activity.postDelayedIfAlive({
                if (!activity.isPlayerInitialized) activity.initializePlayer();
                activity.setWaitingForTutor(false);
                activity.binding?.tvWaitingForTutor?.setVisibility(View.GONE)
            }, 0L);

            if (activity.isMicMuted) activity.hideVideoBottomTopViews()
            activity.showTutorVideo()
        } else if (event is OnStartSession) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnStartSession")

            if (activity.isTutor) {
                AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: startSession response received");
                // Only the tutor path fetches student details and observes the start-session
                // status, and both happen 100 ms after the event.
                activity.postDelayedIfAlive({
                    activity.getStudentDetails(0);
                    val statusObserverHolder = activity.mLiveSessionViewModel.getStartSessionStatus()
                    statusObserverHolder.observe(activity, Observer { s3: String? -> startSessionResponse(activity, s3) })
                }, 100L);
            }
        } else if (event is OnTutorVideoEnabled) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorVideoEnabled");
            activity.showTutorVideo()
            activity.showTutorPlaceholder(false);
            activity.setTutorVideoIcon(true);
        } else if (event is OnTutorVideoDisabled) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorVideoDisabled");
            // Without HMS, a video-off event changes nothing on screen.
            if (activity.mLiveSessionViewModel.isHmsEnabled()) {
                activity.updateTutorStatus(activity.getTutorStatusText(false, false));
                activity.showTutorPlaceholder(true);
                activity.setTutorVideoIcon(false);
            }
        } else if (event is OnTutorAudioEnabled) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
            if (activity.isTutor) {
                val message = activity.getString(R.string.tutor_unmuted_mic);
                // The chat message waits bufferTimeoutMs (7000 ms by default) and is dropped if
                // picture-in-picture is active by then. -1 marks unmute, -2 marks mute.
                activity.postDelayedIfAlive({
                    if (!activity.isInPipMode) activity.addSessionMessage(message, -1, 108);
                }, activity.bufferTimeoutMs);
            }
            val string = activity.getString(R.string.tutor_mic_is_unmuted);
            activity.showCustomToastMessage(string, R.drawable.ic_new_microphone_toast_on);
            if (activity.mLiveSessionViewModel.isHmsEnabled()) {
                activity.updateTutorStatus(activity.getTutorStatusText(true, false));
                activity.setTutorMicIcon(true);
            }
        } else if (event is OnTutorAudioDisabled) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioDisabled")
            if (activity.isTutor) {
                val message = activity.getString(R.string.tutor_muted_mic);
                activity.postDelayedIfAlive({
                    if (!activity.isInPipMode) activity.addSessionMessage(message, -2, 108);
                }, activity.bufferTimeoutMs);
            }
            val string = activity.getString(R.string.tutor_mic_is_muted);
            activity.showCustomToastMessage(string, R.drawable.ic_new_microphone_toast_off);
            if (activity.mLiveSessionViewModel.isHmsEnabled()) {
                activity.updateTutorStatus(activity.getTutorStatusText(false));
                activity.setTutorMicIcon(false);
            }
        } else if (event is OnTutorDisconnected) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorDisconnected")
            activity.mLiveSessionViewModel.setClassLive(false);
            // The message and the clearing of the video surface are posted with no delay. The
            // class is marked not live right away.
            activity.postDelayedIfAlive({
                val message = activity.getString(R.string.network_issue_tutor_end_error);
                activity.showTutorDisconnected(message);
                activity.simpleExoplayer.clearVideoSurface()
            }, 0L);
        } else if (event is OnTutorEndedSession) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorEndedSession")
            // Any one of these flags set makes the whole ended-session handling a no-op: no ended
            // views, no end request and no response observer.
            if (activity.hasJoined || activity.isTutor || activity.isPollActive3 || activity.isAudioEnabled || activity.canGoBack) {
                return;
            }
            activity.runOnUiThread(Runnable { activity.showSessionEndedViews() });
            // A live flow type of 1 ends through the V2 request with the entity name. Any other
            // value uses the classId/agoraFlag call, with classId still -1 if it was never set.
            if (activity.dataManager.getLiveFlowType() == 1) {
                activity.mLiveSessionViewModel.endSessionV2(EndSessionRequest(activity.paramList.getEntityName(), Integer.valueOf(activity.classId)));
            } else {
                activity.mLiveSessionViewModel.endSession(activity.classId, null, activity.agoraFlag);
            }
            // The observer is bound to this activity's lifecycle, so no response is delivered once
            // the activity is destroyed.
            activity.mLiveSessionViewModel.getEndSessionResponse().observe(activity, Observer { model ->
                activity.onEndSessionResponse(model)
            })
        } else if (event is OnTimerTick) {
            // Only the tutor counts down, and not while selectedIndex is 4. Each tick takes one
            // off lastPlaybackPosition, so 60 becomes 59 before the text is refreshed.
            if (activity.isTutor && activity.selectedIndex != 4) {
                activity.lastPlaybackPosition = activity.lastPlaybackPosition - 1;
                activity.runOnUiThread(Runnable { activity.updateRemainingTimeText() });
            }
            AppLogger.d("Log timer :", event.time);
            activity.updateTimer(event.time)
        } else if (event is OnPollCreated) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnPollCreated")
            activity.showPoll(event.pollId, event.pollJson)
        } else if (event is OnPollEndedWithResult) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnPollEndedWithResult")
            // Gson throws JsonSyntaxException on malformed JSON, and nothing here catches it.
            val pollResultData = Gson().fromJson(
                event.resultJson,
                PollResultDataHMS::class.java
            ) as PollResultDataHMS
            activity.loadPollResults(pollResultData)
        }
    }

    private fun startSessionResponse(activity: LiveSessionActivity, s3: String?) {
        // equals on a null String? returns false, and the match is case-sensitive, so only the
        // exact "success" resets the connection state.
        if (s3.equals("success")) {
            // Reconnecting views are reset only when the view model reports no connected session.
            // onSessionConnected runs in either case.
            if (!activity.mLiveSessionViewModel.isSessionConnected()) {
                activity.binding?.llReconnecting?.setVisibility(View.GONE)
                activity.binding?.tvReconnecting?.setVisibility(View.GONE)
                activity.hideReconnectingViews()
                activity.refreshConnectionStatus()
                activity.showStatusMessage(activity.getString(R.string.connected))
                activity.refreshConnectionStatus()
            }
            activity.onSessionConnected()

            activity.mLiveSessionViewModel.setClassLive(true)
            activity.mLiveSessionViewModel.setReconnecting(false)
            activity.dataManager.setActiveLiveSession(activity.sessionId.toString())
            activity.setRetryingConnection(false)
            activity.mLiveSessionViewModel.setNetworkLost(false)
        }
        // Everything from here on runs whatever the status was, including the recording request,
        // the heartbeat and the feature setup.
        AppLogger.d("session recording ", activity.mLiveSessionViewModel.getRecordingLog())
        // Recording is requested only when it is not already on.
        if (!activity.isRecordingOn) {
            activity.mLiveSessionViewModel.requestRecordingStart()
        }

        activity.mLiveSessionViewModel.onSessionJoined()
        activity.startTimeSpentTracking()
        activity.startHeartbeat()
        activity.updateHandRaise(activity.handRaiseEnabled)
        activity.updateChat(activity.chatEnabled)
        activity.setupPolls()
        activity.setupDoubts()
        activity.setupParticipants()
        activity.mLiveSessionViewModel.updateSessionConfig(activity.sessionConfig)
    }

    /**
     * Returns null when the SDK, the local peer or its metadata is missing. Metadata that is not
     * valid JSON makes Gson throw.
     */
    fun getStudentMetaData(): HmsStudentMetaData? {
        val hmsSdk: HMSSDK? = HmsClient.getSdk()
        val localPeer: HMSPeer? = hmsSdk?.getLocalPeer()
        val metadata: String? = localPeer?.metadata
        if (metadata != null) {
            return GsonBuilder().create().fromJson(metadata, HmsStudentMetaData::class.java)
        }
        return null
    }

    /**
     * The dialog is not cancelable, so back or an outside touch won't dismiss it. The user has to
     * pick exit or retry.
     */
    fun createRetryDialog(): AlertDialog {
        val dialog = AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialogInterface, which -> onRetryDialogExit(dialogInterface, which) }
            .setPositiveButton(R.string.retry) { dialogInterface, which -> onRetryDialogRetry(dialogInterface, which) }
            .setCancelable(false)
            .create()
        return dialog
    }

    /**
     * isCountDownRunning is set before start() so the flag is already true when the first tick
     * arrives.
     */
    fun startCountDownTimer(millis: Long) {
        val timer: CountDownTimer = SessionCountDownTimer(millis, this)
        countDownTimer = timer
        isCountDownRunning = true
        timer.start()
    }

    fun setObservers() {
        AppLogger.d("@@LiveSessionActivity", "setObservers: ")
        // These four sources are observed only when HMS is off. The sources after this block are
        // observed in both modes.
        if (!mLiveSessionViewModel.isHmsEnabled()) {
            mLiveSessionViewModel.getPeerData().observe(this, Observer { data -> onPeerDataChanged(data) })
            mLiveSessionViewModel.getRaisedHands().observe(this, Observer { values -> onRaisedHandsChanged(values) })
            mLiveSessionViewModel.getChatState().observe(this, Observer { state -> onChatStateChanged(state) })
            mLiveSessionViewModel.getMutedStudents().observe(this, Observer { values -> onMutedStudentsChanged(values) })
        }
        mLiveSessionViewModel.getParticipantCount().observe(this, Observer { count -> onParticipantCountChanged(count) })
        mLiveSessionViewModel.getErrorMessage().observe(this, Observer { message -> onErrorMessage(message) })
        mLiveSessionViewModel.getToastMessage().observe(this, Observer { message -> onToastMessage(message) })
        mLiveSessionViewModel.getRecordingStatus().observe(this, Observer { status -> onRecordingStatusChanged(status) })
        mLiveSessionViewModel.getSessionDetails().observe(this, Observer { details -> onSessionDetails(details) })
        mLiveSessionViewModel.getLoadingState().observe(this, Observer { loading -> onLoadingStateChanged(loading) })
        mLiveSessionViewModel.getClassDetails().observe(this, Observer { details -> onClassDetails(details) })
    }

    /**
     * The completion callback is registered before g() starts the queue. With a null queue, only
     * the back-stack pop happens.
     */
    fun startQueue() {
        AppLogger.d("@@LiveSessionActivity", "startQueue: ")
        queue?.f(object : c_2 {
            override fun onComplete() {
                setTutorialShown(true)
                onTutorialCompleted()
            }
        })
        // Pops one back-stack entry, if any, before the queue starts.
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
        }
        queue?.g()
    }

    /**
     * Position and window are read before stop and release, because a released player can't be
     * queried or reused.
     */
    fun stopExoplayer() {
        AppLogger.d("@@LiveSessionActivity", "stopExoplayer: ")
        if (::simpleExoplayer.isInitialized) {
            resumePosition = simpleExoplayer.currentPosition
            resumeWindow = simpleExoplayer.currentWindowIndex
            simpleExoplayer.stop()
            simpleExoplayer.clearMediaItems()
            simpleExoplayer.clearVideoSurface()
            simpleExoplayer.release()
            stopBufferTracking()
            stopPlaybackTracking()
        }
        // The peer video list and the live indicator are reset even when the player was never
        // created.
        mLiveSessionViewModel.getPeerVideoList().clear()
        mLiveSessionViewModel.setPeerVideoList(ArrayList())
        binding?.layoutControls?.ivLiveIndicator?.let { ViewUtils.hide(it) }
    }
}

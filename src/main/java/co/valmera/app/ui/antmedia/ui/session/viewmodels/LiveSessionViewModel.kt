/*
 * Holds the live-session screen's state and makes its backend calls. Join, start,
 * existing-session, end, stream-address and student-count requests go through the lazily built
 * LiveApi with enqueue. Their callbacks put the answer into LiveData the screen observes. Join,
 * start, existing-session and end failures also post an error text, and join, start and end add an
 * ErrorResponses code (0, 1, 2). Most other members are fields the screen sets and reads back,
 * often through several getters on one field. Hand-raise changes are sent to the room as the local
 * peer's metadata, and a participant count is refreshed from the chat event bus until onCleared.
 */
package co.valmera.app.ui.antmedia.ui.session.viewmodels

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.liveClasses.LiveCourseDetails
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.LiveApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.antmedia.events.OnStartSession
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.base.ApiErrorWrapper
import co.valmera.app.ui.base.ApiResource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.liveclass.v1.model.CallStartRequest
import co.valmera.app.ui.tutor.v1.models.EndSessionRequest
import base.app.core.ui.feature.liveclass.model.EndLiveClassRequest
import app.base.core.ui.live.session.common.chat.ChatCountManager
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import live.hms.stats.model.PlayerStats
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSRole
import org.webrtc.VideoSink
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener

/**
 * The live-session screen's state and its calls to the backend: joining, starting and ending the
 * session, the signed stream address and the student count; plus the room settings the join
 * answer carries and the screen's hand-raise, media and poll state.
 */
class LiveSessionViewModel(application: Application, private val dataManager: UserPrefs) : AndroidViewModel(application) {

    /**
     * Built on first use, so no client exists before the first backend call. Every backend method
     * below goes through it.
     */
    private val api: LiveApi by lazy { ApiClient.create(application, LiveApi::class.java) }

    /** Whether the device has a network, as the screen observes it. */
    class NetworkMonitor(context: Context) {
        /**
         * Must stay declared before state: state's initial value calls isConnected, which reads
         * manager. Property initializers run top to bottom, so swapping them would reach an
         * uninitialised manager.
         */
        private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        /**
         * Starts from the current network, so observers get a value at once; the callback below
         * keeps it current afterwards.
         */
        private val state = MutableLiveData(isConnected(context))
        /**
         * connectivity and networkAvailable expose the same state, so either one sees every
         * change.
         */
        val connectivity: LiveData<Boolean> get() = state
        val networkAvailable: LiveData<Boolean> get() = state

        init {
            // Default-network callbacks arrive off the main thread, hence postValue. onAvailable
            // writes true and onLost writes false, which is what both getters report.
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = state.postValue(true)
                override fun onLost(network: Network) = state.postValue(false)
            })
        }

        /**
         * True only when an active network exists and reports connected; no active network gives
         * false.
         */
        @Suppress("DEPRECATION")
        fun isConnected(context: Context): Boolean = manager.activeNetworkInfo?.isConnected == true
    }

    /** Hand-raise and live flags of the session. */
    class SessionState {
        val handRaiseLiveData = MutableLiveData<Boolean>()
        var isHandRaiseBlocked = false
        /**
         * Written by setLiveState, which keeps it equal to the view model's liveState.
         */
        var isLive = false
    }

    /** Whether the tutor's stream is shown, and an override of it. */
    class StreamState {
        var isOverridden: Boolean? = null
        var overrideValue: Boolean? = null
        /**
         * Starts true, so the stream counts as shown until false is written.
         */
        val enabledState = MutableLiveData(true)
    }

    class LiveSessionHelper {
        val refreshVideoView = MutableLiveData<Boolean>()
    }

    /** Connectivity as the screen's resume collectors push it. */
    class LiveSessionState {
        var isInternetAvailable: Boolean? = null
        var isNetworkAvailable: Boolean? = null
        val internetLiveData = MutableLiveData<Boolean>()
        val networkLiveData = MutableLiveData<Boolean>()
    }

    /**
     * A null mic or cam counts as off, since isMicOn and isCameraOn are true only for exactly
     * true. setMicEnabled and setVideoEnabled keep these in step with the view model's own flags.
     */
    class MediaSettings(var mic: Boolean? = true, var cam: Boolean? = true) {
        fun isMicOn() = mic == true
        fun isCameraOn() = cam == true
    }

    /**
     * The defaults mean no watermark image and no app icon address; getOrganizationDetails returns
     * exactly these defaults.
     */
    class Organization(val isWatermarkImg: Boolean? = false, val waterMarkUrl: String = "", val appIconUrl: String? = null)

    /**
     * Lazy, so the network callback is registered only when one of the three network getters is
     * first called. Later calls get the same monitor.
     */
    private val monitor by lazy { NetworkMonitor(application) }
    /**
     * These holders are created with the view model, and their getters hand out these same
     * instances, so the screen and the view model share one copy of each.
     */
    private val sessionState = SessionState()
    private val streamState = StreamState()
    private val liveSessionHelper = LiveSessionHelper()
    private val liveSessionState = LiveSessionState()
    private val mediaSettings = MediaSettings()

    // --- what the backend answers ---
    val mStartErrorLiveData = MutableLiveData<String?>()
    /**
     * Gets the error text of a failed join or existing-session request. Start and end failures go
     * to mStartErrorLiveData instead.
     */
    val mJoinErrorLiveData = MutableLiveData<String?>()
    /**
     * Tells which call failed: 0 for join, 1 for start, 2 for end. Existing-session,
     * stream-address and count failures set no code.
     */
    val mErrorResponseLiveData = MutableLiveData<ErrorResponses>()
    val mExistingSessionLiveData = MutableLiveData<GetExistingSessionResponseModel?>()
    val sessionResult = MutableLiveData<String?>()
    /**
     * Set only when joinSession succeeds; a failed join leaves the last answer in place.
     */
    private val joinResponse = MutableLiveData<JoinHMSSessionResponseModel?>()
    private val joinV3Response = MutableLiveData<JoinHmsSessionResponseV3>()
    private val startSessionStatus = MutableLiveData<String?>()
    /**
     * On success both end streams get the answer. When the answer has no body, endResponse
     * receives null, while the non-null endLiveClassResponse is skipped.
     */
    private val endResponse = MutableLiveData<EndLiveClassResponseModel?>()
    private val endLiveClassResponse = MutableLiveData<EndLiveClassResponseModel>()
    /**
     * Always answered: a failed request posts HmsStreamUrlResponse(null), so an observer waiting
     * for the address still hears back.
     */
    private val streamUrl = MutableLiveData<HmsStreamUrlResponse>()
    /**
     * Updated only on success; a failed count keeps the previous value.
     */
    private val studentCount = MutableLiveData<HybridSessionStudentCount?>()

    // --- what the screen shows ---
    private val peerData = MutableLiveData<List<RoomParticipants>>()
    private val raisedHands = MutableLiveData<List<String>>()
    private val chatState = MutableLiveData<Boolean>()
    private val mutedStudents = MutableLiveData<List<String>>()
    /**
     * Written by the roomCount subscription below. It must stay declared above roomCount, because
     * property initializers run in order and that subscription starts while the view model is
     * being constructed.
     */
    private val participantCount = MutableLiveData<Int>()

    /** The room's peers, the tutor among them, counted again whenever the participants change. */
    private val roomCount = ChatCountManager.getInstance().eventBus.toObservable().filter { it is List<*> }
        .subscribe { HmsManager.getHmsSdk()?.let { sdk -> participantCount.value = sdk.getPeers().size } }

    /**
     * Ends the event-bus subscription. Without it, the ChatCountManager bus would keep calling
     * into this view model and writing participantCount after the screen is gone.
     */
    override fun onCleared() = roomCount.dispose()
    private val errorMessage = MutableLiveData<String?>()
    /**
     * Gets the HMS error message when publishing the hand-raise metadata fails.
     */
    private val toastMessage = MutableLiveData<String?>()
    /**
     * Null until requestRecordingStart sets true; getIsRecordingEnabled and getRecordingLog treat
     * null as not recording.
     */
    private val recordingStatus = MutableLiveData<Boolean>()
    /**
     * Filled by getExistingSession and loadSessionInfo, on success only.
     */
    private val sessionDetails = MutableLiveData<GetExistingSessionResponseModel?>()
    /**
     * initSession sets true; loadSessionData and onExistingSessionLoaded set false.
     */
    private val loadingState = MutableLiveData<Boolean>()
    private val classDetails = MutableLiveData<LiveCourseDetails?>()
    private val muteNotification = MutableLiveData<Boolean>()
    /**
     * Starts at HR_NONE, so observers and isHandRaiseActive see a definite state before any hand
     * raise.
     */
    private val handRaiseState = MutableLiveData(HandRaiseState.HR_NONE)
    /**
     * Set by setInternetLost to the inverse of its lost flag.
     */
    private val internetFlowWorking = MutableLiveData<Boolean?>()
    private val endCallState = MutableLiveData(false)
    private val pollCountVisible = MutableLiveData<Boolean?>()
    private val handRaiseClicked = MutableLiveData<Boolean?>()
    /**
     * Notified only through updateSessionMetaData; updateMetaData changes session without touching
     * this.
     */
    private val metaData = MutableLiveData<HMSMetaDataValues>()
    private val liveEvent = MutableLiveData<Boolean?>()

    // --- session settings from the join answer and the launch ---
    private var classId = -1
    private var liveClassId: String? = null
    private var userName = ""
    private var displayName = ""
    /**
     * 0 means tutor (isTutorSession, getDefaultRole). Any other value, the default 1 included, is
     * treated as a student.
     */
    private var role = 1
    /**
     * Sent as the title by startSession, so setRoomTitle must come first for the backend to
     * receive it.
     */
    private var roomTitle = ""
    private var entityName = ""
    private var streamKey = ""
    private var token = ""
    private var meetingUrl = ""
    private var rejoinDelay = 0
    private var screenMirroring = 0
    /**
     * Only the value 1 turns the user watermark on (isUserWatermarkEnabled).
     */
    private var watermarkAnimation = 0
    private var echoCancellation = false
    private var doubleStudentCount = false
    private var hideStudentCount = false
    private var hybridSession = false
    private var zeroLag = false
    private var allowHandraise = false
    /**
     * Defaults to -1. The parameterless startSession, rejoinSession, fetchSessionDetails and the
     * end wrappers send this stored value.
     */
    private var agoraFlag: Int? = -1
    private var pcSession = false
    private var streamId: String? = null
    /**
     * Null until setHlsConfig; isHlsReady reports whether one was set.
     */
    private var hlsConfig: HMSHLSConfig? = null
    private var localLogEnabled = false
    private var startRequest: CallStartRequest? = null
    private var courseData: LiveCourseDetails? = null
    /**
     * The room's metadata. While it is null, chat and the hand-raise sound count as on, and nobody
     * counts as blocked.
     */
    private var session: HMSMetaDataValues? = null

    // --- the screen's state ---
    private var joinInProgress = false
    private var joined = false
    private var joining = false
    private var classLive = false
    private var sessionStarted = false
    private var sessionRunning = false
    private var sessionEnded = false
    private var sessionTimeOver = false
    private var reconnecting = false
    private var networkLost = false
    private var internetLost = false
    private var internetListening = false
    private var liveState = false
    private var stageOn = false
    private var handRaiseEnabled = false
    private var handRaiseVisible = false
    private var handRaiseAllowed = false
    private var handRaiseFromServer = false
    private var handRaiseFeatureEnabled = false
    private var handRaised = false
    private var handRaisePending = false
    private var handRaiseRequested = false
    private var handRaiseAccepted = false
    private var blockStatusChanged = false
    private var micEnabled = true
    private var videoEnabled = true
    private var volume = 5.0
    private var scalingType = "SCALE_ASPECT_FIT"
    private var sessionStateRestored = false
    private var pollSubmitted = false
    private var createdPoll: CreatedPollData? = null
    private var pollResponses: List<Any> = arrayListOf()
    private val pendingPollSubmissions = mutableListOf<SubmitPollData>()
    private var peerVideoList: MutableList<Any> = ArrayList()
    /**
     * -1 means not monitored; isSessionMonitored is true for any other value.
     */
    private var lastMonitoredDuration = -1
    private var antMediaTaskRunning = false
    /**
     * Latches: only setAntMediaTaskRunning writes it, and only to true, so it stays true once set.
     */
    private var antMediaTaskDone = false
    private var webRtcInitialised = false
    private var studentInWebRtc = false
    private var fallbackActive = false
    private var playbackStarted = false
    private var usingSurfaceView = false
    private var renderEnabled = true
    private var shouldFetchMetaData = true
    private var panelVisible = false
    private var exitPending = false
    private var activeFragment = ""
    private var activityDestroyed = false
    private var chatListening = false
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Distinct heights, kept in the order first seen.
     */
    private val videoQualities = mutableListOf<String>()
    private var playerStats: PlayerStats? = null
    var videoTrack: HMSVideoTrack? = null
    var screenTrack: HMSVideoTrack? = null
    private var videoSink: VideoSink? = null
    private var screenSink: VideoSink? = null

    /**
     * Prefers the server message inside an ApiErrorWrapper and falls back to the error's own
     * message. When neither exists, the target gets null.
     */
    private fun <T> fail(target: MutableLiveData<String?>, res: ApiResource<T>) {
        target.value = (res.error as? ApiErrorWrapper)?.exception?.errorMessage ?: res.error?.message
    }

    /**
     * Text form of the stored user id. Join and end requests send it, and isSelectedParticipant
     * and isBlocked compare against it.
     */
    private fun userId() = dataManager.getUserId().toString()

    // --- backend calls ---
    fun initSession() {
        loadingState.value = true
    }

    fun loadSessionData() {
        loadingState.value = false
    }

    fun initJoinSession() {
        joinInProgress = true
    }

    /** Joins the session [paramList] names; the answer arrives in getJoinSessionResponse. */
    fun joinSession(paramList: ParamList) {
        // Flagged before the request and cleared in the callback on both outcomes.
        joinInProgress = true
        api.joinSession(mapOf("sessionId" to paramList.sessionId, "userId" to userId(),
            "entityName" to paramList.entityName)).enqueue { res ->
            joinInProgress = false
            if (res.status == ResourceStatus.SUCCESS) {
                joinResponse.value = res.data
            } else {
                // A failed join posts its text here and code 0 to mErrorResponseLiveData; success
                // leaves both untouched.
                fail(mJoinErrorLiveData, res)
                mErrorResponseLiveData.value = ErrorResponses(0)
            }
        }
    }

    /** The tutor starts (creates) the session on the backend. */
    fun createSession(classId: Int, isTutor: Boolean, sessionToken: String?, selectedOption: OptionData?,
                      sessionType: Int, timeStamp: String, agoraFlag: Int?, paramList: ParamList) {
        // Stores the class id, then hands classId, sessionToken and agoraFlag to startSession,
        // which builds the actual request.
        this.classId = classId
        startSession(classId, sessionToken, agoraFlag)
    }

    fun startSession(classId: Int, sessionToken: String?, agoraFlag: Int?) {
        this.classId = classId
        // The body carries agoraFlag and the roomTitle stored at this moment, so a title set after
        // this call does not reach the backend.
        api.startSession(classId, mapOf("agoraFlag" to agoraFlag, "title" to roomTitle)).enqueue { res ->
            if (res.status == ResourceStatus.SUCCESS) {
                // On success the class id becomes liveClassId as text (class 42 gives "42"). Both
                // status streams get "success", and OnStartSession is posted on the chat-count
                // bus.
                liveClassId = classId.toString()
                startSessionStatus.value = "success"
                sessionResult.value = "success"
                ChatCountManager.getInstance().studentCount.post(OnStartSession)
            } else {
                fail(mStartErrorLiveData, res)
                // Code 1 marks a start failure; its text shares mStartErrorLiveData with end
                // failures.
                mErrorResponseLiveData.value = ErrorResponses(1)
            }
        }
    }

    /**
     * Takes the class id from a stored start request, else the stored classId; with neither set,
     * -1 is sent.
     */
    fun startSession() = startSession(startRequest?.classId ?: classId, token, agoraFlag)

    fun prepareSession() {
        joining = true
    }

    fun startRoomSession() = startSession()

    /**
     * Stores classId first, so later calls without an id use it. The answer goes to both
     * mExistingSessionLiveData and sessionDetails. A failure goes only to mJoinErrorLiveData, with
     * no ErrorResponses code.
     */
    fun getExistingSession(classId: Int, agoraFlag: Int?) {
        this.classId = classId
        api.existingSession(classId).enqueue { res ->
            if (res.status == ResourceStatus.SUCCESS) {
                mExistingSessionLiveData.value = res.data
                sessionDetails.value = res.data
            } else fail(mJoinErrorLiveData, res)
        }
    }

    /**
     * Refetches the existing session for classId, using the stored agora flag.
     */
    fun rejoinSession(entityType: String?, classId: Int) = getExistingSession(classId, agoraFlag)

    /**
     * Uses the stored classId, which is -1 if none was ever set.
     */
    fun fetchSessionDetails() = getExistingSession(classId, agoraFlag)

    /** Ends the class on the backend; the answer arrives in both end-response streams. */
    fun endLiveClass(classId: Int, reason: String?, agoraFlag: Int?) {
        // The body carries the user id, the reason and the agora flag.
        api.endSession(classId, mapOf("userId" to userId(), "reason" to reason, "agoraFlag" to agoraFlag)).enqueue { res ->
            if (res.status == ResourceStatus.SUCCESS) {
                // Marks the session ended before posting, so isSessionActive and isOnGoingSession
                // already read false when observers of the end answers run.
                sessionEnded = true
                endResponse.value = res.data
                res.data?.let { endLiveClassResponse.value = it }
            } else {
                fail(mStartErrorLiveData, res)
                // Code 2 marks an end failure.
                mErrorResponseLiveData.value = ErrorResponses(2)
            }
        }
    }

    fun endSession(classId: Int, reason: String?, agoraFlag: Int?) = endLiveClass(classId, reason, agoraFlag)

    /**
     * Falls back to the stored classId when the request has none, and sends no reason and the
     * stored agora flag.
     */
    fun endSessionV2(request: EndSessionRequest) = endLiveClass(request.classId ?: classId, null, agoraFlag)

    /**
     * Sends the request's class id, no reason and the stored agora flag.
     */
    fun endLiveClassByEntity(request: EndLiveClassRequest) = endLiveClass(request.classId, null, agoraFlag)

    /** Asks the backend for the playable (signed) address of the stream at [url]. */
    fun requestStreamUrl(classId: String, url: String) {
        api.streamUrl(classId, mapOf("url" to url)).enqueue { res ->
            streamUrl.value = if (res.status == ResourceStatus.SUCCESS) res.data else HmsStreamUrlResponse(null)
        }
    }

    fun fetchUsers() {
        // Counts students for the stored classId.
        api.studentCount(classId).enqueue { res ->
            if (res.status == ResourceStatus.SUCCESS) studentCount.value = res.data
        }
    }

    fun getStudentCount(): LiveData<HybridSessionStudentCount?> = studentCount

    // --- streams the screen observes ---
    fun getStartSessionStatus(): LiveData<String?> = startSessionStatus
    fun getEndSessionResponse(): LiveData<EndLiveClassResponseModel?> = endResponse
    fun getEndLiveClassResponse(): LiveData<EndLiveClassResponseModel> = endLiveClassResponse
    fun getJoinSessionResponse(): LiveData<JoinHMSSessionResponseModel?> = joinResponse
    fun getJoinSessionV3Response(): LiveData<JoinHmsSessionResponseV3> = joinV3Response
    fun getStreamUrlLiveData(): LiveData<HmsStreamUrlResponse> = streamUrl
    fun getPeerData(): LiveData<List<RoomParticipants>> = peerData
    fun getRaisedHands(): LiveData<List<String>> = raisedHands
    fun getChatState(): LiveData<Boolean> = chatState
    fun getMutedStudents(): LiveData<List<String>> = mutedStudents
    fun getParticipantCount(): LiveData<Int> = participantCount
    fun getErrorMessage(): LiveData<String?> = errorMessage
    fun getToastMessage(): LiveData<String?> = toastMessage
    fun getRecordingStatus(): LiveData<Boolean> = recordingStatus
    fun getSessionDetails(): LiveData<GetExistingSessionResponseModel?> = sessionDetails
    fun getLoadingState(): LiveData<Boolean> = loadingState
    fun getClassDetails(): LiveData<LiveCourseDetails?> = classDetails
    fun getMuteNotification(): LiveData<Boolean> = muteNotification
    fun getHandRaiseState(): LiveData<HandRaiseState> = handRaiseState
    fun getInternetFlowWorking(): LiveData<Boolean?> = internetFlowWorking
    fun getEndCallState(): LiveData<Boolean> = endCallState
    fun pollCountVisibility(): LiveData<Boolean?> = pollCountVisible
    fun handRaiseChanged(): LiveData<Boolean?> = handRaiseClicked
    fun hmsMetaData(): LiveData<HMSMetaDataValues> = metaData
    fun liveDataEvent(): LiveData<Boolean?> = liveEvent
    /**
     * These three getters return the same lazy monitor; whichever is called first registers the
     * network callback.
     */
    fun getNetworkState(): NetworkMonitor? = monitor
    fun getNetworkMonitor(): NetworkMonitor? = monitor
    fun getConnectivityObserver(): NetworkMonitor? = monitor
    fun getSessionState(): SessionState? = sessionState
    fun getSessionStreamState(): StreamState? = streamState
    fun getLiveSessionHelper(): LiveSessionHelper? = liveSessionHelper
    fun getLiveSessionState(): LiveSessionState? = liveSessionState
    fun getMediaSettings(): MediaSettings = mediaSettings
    fun getSettings(): MediaSettings = mediaSettings
    fun getDataManager(): UserPrefs = dataManager

    // --- settings the join answer and the launch carry ---
    fun setClassId(id: String) { classId = id.toIntOrNull() ?: -1 }
    fun getLiveClassId(): String? = liveClassId
    /**
     * Records the id as liveClassId text and marks the session started; startSession's success
     * also sets liveClassId.
     */
    fun markSessionStarted(id: Int) { liveClassId = id.toString(); sessionStarted = true }
    fun setUserName(name: String) { userName = name }
    fun setDisplayName(name: String) { displayName = name }
    fun setRole(role: Int) { this.role = role }
    fun setRoomTitle(title: String) { roomTitle = title }
    fun getSessionTitle(): String = roomTitle
    fun setEntityName(name: String) { entityName = name }
    fun setStreamKey(key: String) { streamKey = key }
    fun setToken(token: String) { this.token = token }
    fun getHmsToken(): String = token
    fun setMeetingUrl(url: String) { meetingUrl = url }
    fun getMeetingUrl(): String = meetingUrl
    fun setRejoinDelay(delay: Int) { rejoinDelay = delay }
    fun setScreenMirroring(value: Int) { screenMirroring = value }
    fun setWatermarkAnimation(value: Int) { watermarkAnimation = value }
    fun setEchoCancellation(on: Boolean) { echoCancellation = on }
    fun isEchoCancellationEnabled() = echoCancellation
    fun setDoubleStudentCount(on: Boolean) { doubleStudentCount = on }
    fun setHideStudentCount(on: Boolean) { hideStudentCount = on }
    fun isHideCount() = hideStudentCount
    /**
     * Reads doubleStudentCount, while isParticipantCountEnabled is the inverse of
     * hideStudentCount.
     */
    fun isParticipantCountVisible() = doubleStudentCount
    fun isParticipantCountEnabled() = !hideStudentCount
    /**
     * Doubles the count and subtracts step, never going below zero. Count 10 with step 3 gives
     * "17"; count 1 with step 5 gives -3, shown as "0".
     */
    fun formatCount(count: Int, step: Int): CharSequence = (count * 2 - step).coerceAtLeast(0).toString()
    fun setHybridSession(on: Boolean) { hybridSession = on }
    fun isHybrid() = hybridSession
    fun setZeroLag(isZeroLag: Boolean) { zeroLag = isZeroLag }
    fun isZeroLag() = zeroLag
    fun setAllowHandraise(allow: Boolean) { allowHandraise = allow }
    fun setAgoraFlag(flag: Int?) { agoraFlag = flag }
    fun setPcSession(on: Boolean) { pcSession = on }
    fun setStreamId(id: String) { streamId = id }
    fun setHlsConfig(config: HMSHLSConfig) { hlsConfig = config }
    fun getHlsConfig(): HMSHLSConfig? = hlsConfig
    fun setLocalLogEnabled(on: Boolean) { localLogEnabled = on }
    fun setStartRequest(request: CallStartRequest) { startRequest = request }
    /**
     * Also pushes the course to classDetails for observers; a null course makes isLiveCourse
     * false.
     */
    fun setCourseData(course: LiveCourseDetails?) { courseData = course; classDetails.value = course }
    fun getCourseDetails(): LiveCourseDetails? = courseData
    fun isLiveCourse() = courseData != null
    /**
     * Reads classLive, the same flag as isSessionLive and isTutorConnected.
     */
    fun isCourseActive() = classLive
    fun updateSessionConfig(config: Any?) { }
    fun setSession(values: HMSMetaDataValues?) { session = values }
    fun getIsRecordingEnabled() = recordingStatus.value == true
    fun getSessionRole() = role
    /**
     * Role 0 maps to the "tutor" role name, and every other role to "student".
     */
    fun getDefaultRole(): HMSRole? = HMSRole(if (role == 0) "tutor" else "student")
    /**
     * Switches to "studenthandraise" after setHandRaiseAccepted(true), and back to "student" once
     * that flag is cleared.
     */
    fun getPeerRole(): HMSRole? = HMSRole(if (handRaiseAccepted) "studenthandraise" else "student")
    fun getOrganizationDetails(): Organization? = Organization()
    fun isUserWatermarkEnabled(): Boolean? = watermarkAnimation == 1
    /**
     * Gives "recording: false" until requestRecordingStart, then "recording: true".
     */
    fun getRecordingLog() = "recording: ${recordingStatus.value == true}"
    fun requestRecordingStart() { recordingStatus.value = true }

    // --- where the session stands ---
    fun isHmsEnabled() = dataManager.getHmsEnabled() == 1
    fun isHmsSession() = isHmsEnabled()
    /**
     * The four role checks all test for role 0; isStudentView is their inverse.
     */
    fun isTutorSession() = role == 0
    fun isTutorUser() = role == 0
    fun isHost() = role == 0
    fun isStudentView() = role != 0
    fun isGuestMode() = dataManager.getUserId() == null
    fun setJoinInProgress(on: Boolean) { joinInProgress = on }
    fun setJoinPending(on: Boolean) = setJoinInProgress(on)
    /**
     * Set here and cleared by no method in this view model. Leaving the room shows up through
     * hasLeftSession instead.
     */
    fun onSessionJoined() { joined = true }
    fun isSessionJoined() = joined
    fun isAlreadyJoined() = joined
    fun isConnectedToRoom() = joined
    /**
     * True when the peer joined or is still in the room, and only while not reconnecting. Joined
     * with reconnecting false gives true; not joined and out of the room gives false; reconnecting
     * true always gives false.
     */
    fun isConnected() = (joined || !hasLeftSession()) && !reconnecting
    fun isSessionConnected() = joined
    fun setJoining(on: Boolean) { joining = on }
    fun setClassLive(on: Boolean) { classLive = on }
    fun isSessionLive() = classLive
    /**
     * Live and not yet ended; a successful endLiveClass is what ends it.
     */
    fun isSessionActive() = classLive && !sessionEnded
    /**
     * Joined and not ended.
     */
    fun isOnGoingSession() = joined && !sessionEnded
    /**
     * True once the session was marked started or the class went live.
     */
    fun isClassStarted() = sessionStarted || classLive
    fun setSessionStarted(on: Boolean) { sessionStarted = on }
    fun isSessionStarted() = sessionStarted
    fun setSessionRunning(on: Boolean) { sessionRunning = on }
    fun isSessionEnded() = sessionEnded
    /** Whether this peer is out of the room (left it, was removed, or never joined), whatever became of the session. */
    fun hasLeftSession() = HmsManager.getHmsSdk()?.getLocalPeer() == null
    fun setSessionTimeOver(on: Boolean) { sessionTimeOver = on }
    fun isSessionMonitored() = lastMonitoredDuration != -1
    /**
     * Also mirrors the flag into sessionState.isLive, so holders of that state see it.
     */
    fun setLiveState(live: Boolean) { liveState = live; sessionState.isLive = live }
    fun setStageOn(on: Boolean) { stageOn = on }
    fun setReconnecting(on: Boolean) { reconnecting = on }
    fun isReconnecting() = reconnecting
    fun setNetworkLost(lost: Boolean) { networkLost = lost }
    /**
     * internetFlowWorking gets the opposite value, so losing the internet posts false.
     */
    fun setInternetLost(lost: Boolean) { internetLost = lost; internetFlowWorking.value = !lost }
    fun setInternetListening(on: Boolean) { internetListening = on }
    /**
     * Reads the listening flag, which is true while setInternetListening(true) is in effect.
     */
    fun isInternetCheckSkipped() = internetListening
    fun showErrorMessage(message: String) { errorMessage.value = message }
    fun logEvent(context: Context, name: String, bundle: Any?) {
        // The payload is a single "detail" entry holding the bundle's text; a null bundle is sent
        // as "null".
        AnalyticsTracker.logEvent(name, hashMapOf("detail" to bundle.toString()), context)
    }

    // --- the stream ---
    fun setStreamingStarted(on: Boolean) { playbackStarted = on }
    fun isStreamActive() = playbackStarted
    fun hasStreamStarted() = playbackStarted
    fun isLiveStreamActive() = playbackStarted
    fun isHlsReady() = hlsConfig != null
    /**
     * Any session that is not hybrid counts as streaming mode.
     */
    fun isStreamingMode() = !hybridSession
    fun isStreamingWithHms() = isHmsEnabled()
    /**
     * isPlaybackDisabled and isHlsFallback both read fallbackActive.
     */
    fun isPlaybackDisabled() = fallbackActive
    fun isHlsFallback() = fallbackActive
    fun setFallbackActive(on: Boolean) { fallbackActive = on }
    fun setPlaybackStarted(on: Boolean) { playbackStarted = on }
    fun setUsingSurfaceView(on: Boolean) { usingSurfaceView = on }
    fun setRenderEnabled(on: Boolean) { renderEnabled = on }
    fun setVideoSink(sink: VideoSink?) { videoSink = sink }
    fun setScreenSink(sink: VideoSink?) { screenSink = sink }
    fun setTrackSelector(selector: DefaultTrackSelector) { trackSelector = selector }
    /**
     * Keeps each height once, in first-seen order: adding "720", "480", "720" leaves ["720",
     * "480"].
     */
    fun updateVideoQualities(height: String) { if (height !in videoQualities) videoQualities += height }
    fun getVideoQualities(): List<String> = videoQualities
    fun updatePlayerStats(stats: PlayerStats) { playerStats = stats }
    fun setScalingType(type: String) { scalingType = type }
    fun getScalingType(): String = scalingType
    fun setVolume(volume: Double) { this.volume = volume }
    fun getVolume(): Double = volume
    fun getAudioTrack(): Any? = null
    fun getCameraFacing() = 0
    fun isWebRtcRequested() = studentInWebRtc
    /**
     * Active only when WebRTC is initialised and the student is in it; isWebRtcRequested needs
     * only the latter.
     */
    fun isWebRtcActive() = webRtcInitialised && studentInWebRtc
    fun isWebRtcInitialised() = webRtcInitialised
    fun setWebRtcInitialised(on: Boolean) { webRtcInitialised = on }
    fun isStudentInWebRtc() = studentInWebRtc
    fun setStudentInWebRtc(on: Boolean) { studentInWebRtc = on }
    fun isRtcSession() = webRtcInitialised
    fun isRtcViewer() = studentInWebRtc
    fun shouldDisplayBlurView(userId: String) = false
    /**
     * Compares against this user's own id text, so only the local user counts as selected.
     */
    fun isSelectedParticipant(userId: String) = userId == userId()
    fun shouldResetUi() = sessionStarted
    fun getPeerVideoList(): MutableList<Any> = peerVideoList
    /**
     * Replaces the list reference. getPeerVideoList hands out the live list, so changes made
     * through it land in the view model's list.
     */
    fun setPeerVideoList(list: ArrayList<Any>) { peerVideoList = list }
    /**
     * Marking the task running also latches antMediaTaskDone, which stays true after running is
     * set back to false.
     */
    fun setAntMediaTaskRunning(on: Boolean) { antMediaTaskRunning = on; if (on) antMediaTaskDone = true }
    fun isAntMediaTaskRunning() = antMediaTaskRunning
    fun isAntMediaTaskDone() = antMediaTaskDone
    fun onExistingSessionLoaded() { loadingState.value = false }
    fun setShouldFetchMetaData(on: Boolean) { shouldFetchMetaData = on }
    fun setPanelVisible(on: Boolean) { panelVisible = on }
    fun setActiveFragment(tag: String) { activeFragment = tag }
    fun setExitPending(on: Boolean) { exitPending = on }
    fun setActivityDestroyed(on: Boolean) { activityDestroyed = on }
    fun setChatListening(on: Boolean) { chatListening = on }
    fun clearChatReference() { chatState.value = false }
    /**
     * Chat counts as on until metadata says otherwise.
     */
    fun isChatEnabled() = session?.chat ?: true
    /**
     * Only the exact value "TUTOR_ONLY" makes chat tutor-only; null metadata gives false.
     */
    fun isTutorOnlyChat() = session?.privateChatStatus == "TUTOR_ONLY"
    fun isTutorConnected() = classLive
    fun isNotificationAllowed() = true
    fun isSoundEnabled() = session?.hr_sound ?: true
    fun isMetaFlagEnabled() = pcSession
    /** Arriving messages show in the chat's list and unread badge (ChatCountManager.addMessage); the view model keeps none. */
    fun addChatMessage(message: SendNewMessage) {}
    /**
     * getLastSessionSecond returns this same value.
     */
    fun getLastMonitoredDuration() = lastMonitoredDuration
    fun setLastMonitoredDuration(value: Int) { lastMonitoredDuration = value }
    fun getLastSessionSecond() = lastMonitoredDuration

    // --- media ---
    fun canToggleMic() = joined || !hasLeftSession()
    fun canToggleVideo() = joined
    /**
     * Keeps the view model's flag and mediaSettings.mic equal. The two updateMic methods pass the
     * inverse of muted, so muted true turns the mic off.
     */
    fun setMicEnabled(on: Boolean) { micEnabled = on; mediaSettings.mic = on }
    fun isMicEnabled() = micEnabled
    fun updateMicMuted(muted: Boolean) = setMicEnabled(!muted)
    fun updateMicState(muted: Boolean) = setMicEnabled(!muted)
    fun shouldSyncMicState() = joined
    /**
     * Only notifies observers; micEnabled and mediaSettings keep their values.
     */
    fun syncMicState(muted: Boolean) { muteNotification.value = muted }
    /**
     * Copies the stored video flag into mediaSettings.cam.
     */
    fun syncMediaState() { mediaSettings.cam = videoEnabled }
    fun notifyMediaStateRestored() { sessionStateRestored = true }
    fun setVideoEnabled(on: Boolean) { videoEnabled = on; mediaSettings.cam = on }
    /** The session's details (the expected duration among them). */
    fun loadSessionInfo() {
        // Uses the stored classId. Only success changes sessionDetails; a failure posts no error
        // text.
        api.existingSession(classId).enqueue { res -> if (res.status == ResourceStatus.SUCCESS) sessionDetails.value = res.data }
    }
    fun isSessionStateRestored() = sessionStateRestored
    fun setSessionStateRestored(on: Boolean) { sessionStateRestored = on }
    /**
     * True once updateParticipant has added anyone.
     */
    fun isParticipantAdded() = peerData.value?.isNotEmpty() == true
    fun updateParticipant(participant: RoomParticipants) {
        // Replaces by uniqueID: the old entry is removed and the new one appended, so [A, B] with
        // an update of A gives [B, A]. A new list is set each time, so observers are notified.
        peerData.value = (peerData.value.orEmpty().filter { it.uniqueID != participant.uniqueID } + participant)
    }
    /** The mic and camera the tutor chose in the preview. */
    fun updateTutorState(micOn: Boolean, videoOn: Boolean) { setMicEnabled(micOn); setVideoEnabled(videoOn) }
    fun updateLocalAudioStats(stats: HMSLocalAudioStats) { }
    fun updateLocalVideoStats(stats: HMSLocalVideoStats) { }
    fun updateRtcStats(stats: HMSRTCStatsReport) { }
    fun updateRemoteAudioStats(stats: HMSRemoteAudioStats) { }
    fun updateRemoteVideoStats(stats: HMSRemoteVideoStats) { }

    // --- metadata and block state ---
    fun updateMetaData(values: HMSMetaDataValues) { session = values }
    fun updateSessionMetaData(values: HMSMetaDataValues) { session = values; metaData.value = values }
    fun setBlockStatusChanged(on: Boolean) { blockStatusChanged = on }
    fun isBlockStatusChanged() = blockStatusChanged
    /**
     * Blocked only when the metadata lists this user's id; with no metadata the answer is false.
     */
    fun isBlocked() = session?.blockedUserIds?.contains(userId()) == true
    fun getStudentName() = displayName
    /**
     * 0 when the metadata carries a pinned chat message, 1 otherwise, including when there is no
     * metadata.
     */
    fun getActionType() = if (session?.pinnedChat?.message != null) 0 else 1

    // --- hand raise ---
    /** A raised hand is one that is asked for or accepted. */
    fun setHandRaiseState(state: HandRaiseState) { handRaiseState.value = state; handRaised = isHandRaiseActive() }
    /**
     * Same as setHandRaiseState; nothing is published.
     */
    fun resetHandRaiseState(state: HandRaiseState) = setHandRaiseState(state)
    /**
     * Sets the state before publishing, because publishHandRaise sends the name of
     * handRaiseState's current value. Swapping the two steps would send the old state.
     */
    fun sendHandRaiseState(state: HandRaiseState) { setHandRaiseState(state); publishHandRaise() }

    /** Tells the room (the tutor) where this student's hand stands: the local peer's metadata. */
    private fun publishHandRaise() = HmsManager.getHmsSdk()?.changeMetadata(Gson().toJson(HmsStudentMetaData(handRaiseState.value?.name)), object : HMSActionResultListener {
        // Nothing to do on success, since the local state was updated before publishing.
        override fun onSuccess() {}
        // A failed metadata change only shows its message as a toast; the local hand-raise state
        // keeps its new value.
        override fun onError(error: HMSException) { toastMessage.value = error.message }
    })
    fun setHandRaiseEnabled(on: Boolean) { handRaiseEnabled = on }
    fun setHandraiseEnabled(on: Boolean) = setHandRaiseEnabled(on)
    fun isHandRaiseEnabled() = handRaiseEnabled
    fun setHandRaiseVisible(on: Boolean) { handRaiseVisible = on }
    fun setHandraiseVisible(on: Boolean) = setHandRaiseVisible(on)
    fun setHandRaiseAllowed(on: Boolean) { handRaiseAllowed = on }
    /**
     * Allowed if either this flag or allowHandraise from the settings is set.
     */
    fun isHandRaiseAllowed() = handRaiseAllowed || allowHandraise
    fun setHandRaiseFromServer(on: Boolean) { handRaiseFromServer = on }
    fun isHandRaiseOn() = handRaiseFromServer
    fun setHandRaiseFeatureEnabled(on: Boolean) { handRaiseFeatureEnabled = on }
    fun setHandRaised(on: Boolean) { handRaised = on }
    fun isHandRaised() = handRaised
    fun setHandRaisePending(on: Boolean) { handRaisePending = on }
    fun hasPendingHandRaise() = handRaisePending
    /**
     * In flight while either the pending or the requested flag is set; clearPendingRequest resets
     * both.
     */
    fun isHandRaiseInFlight() = handRaisePending || handRaiseRequested
    fun setHandRaiseRequested(on: Boolean) { handRaiseRequested = on }
    /**
     * Sets handRaised and publishes, but what goes out is the name of the current handRaiseState,
     * which this method leaves unchanged.
     */
    fun sendHandRaiseStatus(raised: Boolean) { handRaised = raised; publishHandRaise() }
    fun setHandRaiseAccepted(on: Boolean) { handRaiseAccepted = on }
    /**
     * Only a requested or accepted hand counts; rejections and withdrawals do not.
     */
    fun isHandRaiseActive() = handRaiseState.value == HandRaiseState.HR_REQ || handRaiseState.value == HandRaiseState.HR_ACC
    /**
     * HR_REQ_REJ gives 96, either withdrawal gives 97, and any other state, HR_NONE included,
     * gives 0.
     */
    fun getRaiseHandStatus() = when (handRaiseState.value) {
        HandRaiseState.HR_REQ_REJ -> 96
        HandRaiseState.HR_REQ_ACC_WITHDRAW, HandRaiseState.HR_REQ_WITHDRAW -> 97
        else -> 0
    }
    fun clearPendingRequest(state: HandRaiseState?) { handRaisePending = false; handRaiseRequested = false }

    // --- polls ---
    fun publishPoll(poll: CreatedPollData?, started: Boolean) { createdPoll = poll; pollCountVisible.value = started }
    fun updateCreatedPoll(poll: CreatedPollData?) { createdPoll = poll }
    fun getCreatedPoll() = createdPoll
    fun setPollSubmitted(on: Boolean) { pollSubmitted = on }
    /**
     * Counts as over whenever no poll is held, including before the first poll.
     */
    fun isPollTimeOver() = createdPoll == null
    fun updatePollResults(poll: CreatedPollData?) { createdPoll = poll }
    fun setPollResponses(responses: ArrayList<Any>) { pollResponses = responses }
    /**
     * Returns the list itself, so callers add and remove submissions in the view model's own list.
     */
    fun getPendingPollSubmissions(): MutableList<SubmitPollData> = pendingPollSubmissions
}

/*
 * Runs one live class for either a tutor or a student. The tutor joins an HMS room with camera and
 * mic and starts the room's HLS broadcast. The student joins the same room for metadata, chat,
 * polls and hand raise, watches the broadcast in ExoPlayer, and moves to the WebRTC surface while
 * a hand raise is accepted. onCreate reads the intent into fields, builds the view model and wires
 * observers; the first "connected" from the network monitor (for tutors, after the permission
 * check in onStart) calls initiateSession, which loads or creates the session and joins through
 * joinHmsSession and initHmsSdk. The HMSUpdateListener callbacks feed the ChatCountManager
 * singleton and LiveSessionViewModel, which hold participants, chat, polls and hand-raise state.
 * Most UI work goes through postDelayedIfAlive, which drops actions once the activity is
 * finishing, and leaving goes through performCleanUp, endSession or leaveRoom, all of which finish
 * the activity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.base.core.ui.live.events.ChatMessageModel
import app.base.core.ui.live.events.EndSessionEvent
import app.base.core.ui.live.events.MicMutedTutorEvent
import app.base.core.ui.live.events.PollCreatedEvent
import app.base.core.ui.live.events.TutorVideoDisabledEvent
import app.base.core.ui.live.events.TutorVideoEnabledEvent
import app.base.core.ui.live.models.MessageType
import app.base.core.ui.live.session.common.chat.ChatCountManager
import app.base.core.utils.DateUtils
import app.common.core.ui.live.events.StudentCountEvent
import app.common.core.ui.live.session.room.dialogs.ConnectionDialog
import app.common.core.utils.rx.SchedulerProvider
import app.core.main.ui.live.events.ChatDisabledEvent
import app.core.main.ui.live.events.ChatEnabledEvent
import app.core.main.ui.live.events.PlaybackStartedEvent
import app.core.main.ui.utils.extensions.isValid
import app.core.shared.ui.live.session.room.dialog.DisconnectingDialogFragment
import app.core.shared.utils.AppUtils
import app.core.shared.utils.events.SessionEndedEvent
import app.main.core.ui.live.session.components.dialogs.StatsForNerdsDialog
import app.main.core.ui.live.session.components.fragments.LiveSessionMenuFactory
import app.main.core.ui.widgets.CustomPopupWindow
import app.shared.core.ui.common.views.dialogs.ConfirmDialogFragment
import app.shared.core.ui.common.views.listeners.DialogActionListener
import app.storage.helper.StorageHelper
import appcore.modules.main.ui.live.events.ParticipantsUpdatedEvent
import base.app.core.ui.feature.liveclass.model.EndLiveClassRequest
import me.toptas.fancyshowcase.listener.OnCompleteListener
import me.toptas.fancyshowcase.listener.DismissListener
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.analytics.events.HmsErrorCode
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.liveClasses.LiveCourseDetails
import co.valmera.app.data.model.liveClasses.LiveSessionCourseDetails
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
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.extensions.hide
import co.valmera.app.ui.common.extensions.show
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.views.dialogs.DialogListener
import co.valmera.app.ui.liveclass.v1.model.CallStartRequest
import co.valmera.app.ui.tutor.v1.models.EndSessionRequest
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppLogger
import co.valmera.app.utils.CrashReporter
import co.valmera.app.utils.dpToPx
import co.valmera.app.utils.events.LiveClassEndedEvent
import com.app.core.ui.common.extensions.gone
import com.app.core.ui.common.extensions.invisible
import com.app.core.ui.common.extensions.visible
import com.app.core.ui.live.session.components.collectors.EventsCollector
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import core.app.base.live.session.events.ChatListUpdate
import core.app.main.ui.common.utils.dialogs.DialogFactory
import core.app.main.ui.live.session.hms.dialog.LiveSessionFilterDialog
import core.app.main.util.events.LiveClassEndEvent
import core.app.shared.ui.live.session.hms.components.ParticipantsViewModel
import core.app.shared.ui.live.session.hms.components.PollViewModel
import core.app.shared.ui.live.session.hms.components.StatsReporter
import core.app.shared.ui.live.session.hms.dialog.SessionStatusDialog
import core.app.shared.utils.DateFormats
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.stats.PlayerEventsListener
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStats
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.utils.SharedEglContext
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.OnViewInflateListener
import org.json.JSONObject
import org.webrtc.RendererCommon

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {
    /**
     * When true, onPlayerStateChanged ignores every player state, rejoinHMSSession is allowed to
     * build and join the room, and onJoin sends a tutor to rejoinHMSSession; onJoin sets it back
     * to false on every join. It is set from outside through the setAutoExit helper.
     */
    private var isAutoExit: Boolean = false
    private var isPollPending: Boolean = false
    private var isScheduled: Boolean = false
    /**
     * Set through the setPollEnabled helper and cleared by restartExoPlayer and by the student
     * branch of onResume; nothing in this class branches on it.
     */
    private var isExoRestarting: Boolean = false
    private var isTutor: Boolean = false
    private var isJoined = false
    private var isHlsDisposed = false
    /**
     * Read by onBackPressed, where false sends every back press to handleExit, by the tutor-ended
     * event, which returns early while it is true, and passed to EndSessionActivity.
     */
    private var canGoBack = false
    private var m_trackSelector: DefaultTrackSelector? = null
    private var callerName: String? = null
    private var snackbar: Snackbar? = null
    private var callStartTimeMillis: Long = 0
    private var callEndTimeMillis: Long = 0
    /**
     * Serves as the pending flag of hideVideoBottomTopViews: while true no second hide is
     * scheduled. The setWaitingForHost helper, stopBufferTracking and the end of the delayed hide
     * all write it.
     */
    private var isBuffering = false
    /**
     * The stream URL from the join response. startPlayback and handleHlsUrl play it, and
     * onRoomUpdate only looks up a URL of its own while this is null or empty.
     */
    private var hlsUrl: String? = null
    /**
     * savePlayerState writes these three; the player itself resumes from lastWindowIndex and
     * lastPlaybackPosition in initExoPlayer.
     */
    private var savedWindowIndex = 0
    private var wasPlayWhenReady = false
    private var savedPosition: Long = 0L
    /**
     * While true, setPollData ignores incoming polls and setPollResultOnRejoin skips the stored
     * poll results.
     */
    private var isHostPresent = false
    private var hmsRoomId: String? = null
    /**
     * Set true by setTutorialShown, setOrientationLocked and showShowcase once the tour has been
     * seen; when true, OnClassStarted and a tutor's onResume schedule hideVideoBottomTopViews.
     */
    private var isMicMuted = false
    /**
     * Unlike messageQueue, this queue is not built or shown here.
     */
    private var overlayController: FancyShowCaseQueue? = null
    private var isCameraOn = false
    private var lastSideMenuSelectedItem: String? = null
    private var tvTitle: TextView? = null
    private var tvSubtitle: TextView? = null
    /**
     * Holds the PARAM_MIC_TYPE extra (true by default); getIntentData derives isMuted from it, and
     * it is passed on as the first flag of the chat and tutor state updates.
     */
    private var isHandRaised = false
    private var tvMessage: TextView? = null
    /**
     * The local mic state. It starts as the inverse of the mic extra, is flipped by
     * toggleMicrophone and the mute click, is forced by hand-raise events, and is read when the
     * track settings and the room metadata are built.
     */
    private var isMuted = false
    private var cta1Layout: LinearLayout? = null
    private var cta2Layout: LinearLayout? = null
    private var tvCta1: TextView? = null
    /**
     * The poll currently shown. clearPollState keeps it while isPollPending is set, and
     * submitPollAnswer, applyPollResults and refreshPollState all act only while it is not null.
     */
    private var createdPollData: CreatedPollData? = null
    private var tvCta2: TextView? = null
    /**
     * An answer picked while offline; initiateSession resends it after a reconnect, or drops it
     * when the network is still down or a poll is active.
     */
    private var selectedOption: OptionData? = null
    /**
     * The countdown of the running poll; startCountDownTimer replaces it and clearPollState
     * cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    @Inject
    lateinit var dataManager: UserPrefs
    /**
     * While false, updateCameraOption switches cameras; resetPendingState, run after each switch,
     * sets it back to false.
     */
    private var isCamMuted = false

    @Inject
    lateinit var compositeDisposable: CompositeDisposable
    /**
     * Recomputed by clearPollState and onPollStarted as "createdPollData is not null"; a true
     * value blocks the poll resubmit in initiateSession and the leave in onDestroy.
     */
    private var isPollActive = false

    @Inject
    lateinit var schedulerProvider: SchedulerProvider
    /**
     * Set true while the player buffers and false when it is ready (through setRecording), and by
     * the view model's recording status. setMenuVisibility shows the buffering text while it is
     * true, and startSessionResponse asks for recording to start only while it is false.
     */
    private var isRecording = false
    private var isCameraOff = false
    /**
     * The wall-clock start of the session timer; resumeSessionTimer restarts the clock from it, so
     * elapsed time keeps counting from the first start.
     */
    private var timerStartMillis: Long = 0
    /**
     * The running clock coroutine; startSessionTimer cancels the previous one before starting a
     * new one, so only one ticks at a time.
     */
    private var sessionTimer: Job? = null
    /**
     * The tutor's camera track, stored when the local track is added in onTrackUpdate and drawn
     * into surfaceView; releaseTutorResources clears it.
     */
    private var localVideoTrack: HMSVideoTrack? = null
    private var disconnectingDialog: DisconnectingDialogFragment? = null
    /**
     * Passed to trackEvent and checked by onJoin, which calls updateTutorState only when it is not
     * empty.
     */
    private var sessionId = ""
    /**
     * These three dialogs are built in observeErrors: joinDialog offers only OK (clean up and
     * exit), while connectionHandler and alertDialog offer Exit and Retry.
     */
    private var joinDialog: AlertDialog? = null
    private var exitDialog: AlertDialog? = null
    private var selectedTabTag: String? = null
    private var alertDialog: AlertDialog? = null
    private var playerEventsCollector: PlayerEventsCollector? = null
    private var endSessionDialog: AlertDialog? = null
    private var mediaProjectionManager: MediaProjectionManager? = null
    private lateinit var serviceConnection: ServiceConnection
    private var isAudioMuted = false
    private var statsPopup: CustomPopupWindow? = null
    /**
     * Once true, onStart opens the end-session screen instead of checking permissions again.
     */
    private var isSessionEnded = false
    /**
     * Set to true by setIsLeaving during performCleanUp, and through the setAudioEnabled helper.
     * While true, onStop skips pausing media, onDestroy skips leaveRoom and the tutor-ended event
     * is ignored.
     */
    private var isAudioEnabled: Boolean = false
    /**
     * Filled by saveTrackParameters from the current track selector.
     */
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private var isVideoMuted: Boolean = false
    /**
     * Keeps OnClassStarted from creating a second player; initExoPlayer sets it on its first run
     * and nothing resets it.
     */
    private var isPlayerInitialized = false
    /**
     * Set true by applyPollResults once results are on screen, and false by clearPollState.
     */
    private var isWaitingForRoom = false
    private var retryCount = 0
    private var binding: LiveSessionBinding? = null
    /**
     * Marks a rejoin as owed. A student sets it when the connection drops or the stage resets,
     * prepareRejoin sets it before a retry, and initiateSession and onJoin read and clear it;
     * isRejoinPending reads it.
     */
    private var hasPendingRefresh = false
    private var enterBackgroundTime: Long = 0L
    /**
     * The retry dialog sets this and clears isFallbackSelected; the fallback choice does the
     * opposite, so at most one of the two is true after a choice.
     */
    private var isRetrying = false
    /**
     * onJoin clears it; the start error with code 0 and onRemovedFromRoom set it. While true,
     * endRoom takes the full endSession path and the tutor-ended event is ignored.
     */
    private var hasJoined = false
    private var isFallbackSelected = false
    /**
     * Built in onVideoSizeChanged, or handed in through setPublisherHelper.
     * hideVideoBottomTopViews checks isInitialized before reading it, while the quality click in
     * onClick reads it directly.
     */
    private lateinit var bitratePopupMenu: BitratePopupMenu
    private var dialogListener: DialogListener? = null
    private var isHandraiseEnabled: Boolean = false
    private var m_player: SimpleExoPlayer? = null
    private var audioOn = false
    /**
     * Default 0 in every unset Int in this block means "none yet" only where a branch compares it;
     * the fields below use -1 for "not set".
     */
    private var shouldStartPlayer = false
    private var connectionDialog: ConnectionDialog? = null
    /**
     * From the PARAM_TYPE extra or the existing session's type; passed to EndSessionActivity and
     * to createSession.
     */
    private var sessionType: Int = -1
    /**
     * The PARAM_ENTITY_ID extra, or the first entity id of the parameter list (-1 when the list
     * has none). The tutor branch of the timer event skips the countdown when it is 4.
     */
    private var selectedIndex: Int = -1
    /**
     * The live class id; -1 means none was given, and initSession then does nothing. A sessionId
     * in the parameter list overrides the intent value.
     */
    private var classId: Int = -1
    private var retryIntervalMs: Long = 7000L
    /**
     * 0 for a tutor and 1 for a student, set in setupDependencies; getLayoutMode returns it and
     * endCall chooses the portrait chat leave when it is 0.
     */
    private var defaultRole: Int = 1
    /**
     * Holds the runtime permissions to request, not chat text: setupDependencies fills it per role
     * and API level, and checkPermission and requestPermissions read it.
     */
    private var chatMessages: MutableList<String> = mutableListOf()
    private var roomTitle = ""
    /**
     * Starts as the PARAM_IS_EXISTING_SESSION extra ("0" when absent), is then set to the access
     * token by getIntentData and to "1" by initiateSession before a tutor's rejoin; the join
     * handlers compare it with "0" and syncSessionState with "1".
     */
    private var sessionToken:String? = null
    /**
     * preparePlayer builds an HLS source for "HLS" and a DASH source for any other value.
     */
    private var streamProtocol = "HLS"
    private var defaultTitle = ""
    private var courseName = ""
    /**
     * Read from the PARAM_IS_TRIAL_CLASS extra and carried in the session-ended and class-ended
     * events.
     */
    private var endedByTutor: Boolean? = false
    /**
     * The PARAM_IS_AGORA extra, -1 when absent; sent to the view model, to the end-class requests
     * and into every error report.
     */
    private var agoraFlag: Int? = -1
    /**
     * Lets onResume skip its reconnect work on the resume that follows onCreate.
     */
    private var isFirstResume: Boolean = true

    /**
     * The one main-thread handler used by postDelayedIfAlive. The overlay-closed path of
     * onBlockedPackagesFetched calls removeCallbacksAndMessages(null) on it, which drops every
     * pending postDelayedIfAlive action as well.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * onTimerTick shows the session timer only while this is 1.
     */
    private var viewMode: Int = 1
    private var batchCode = ""
    /**
     * Shared by several callers: it starts as the PARAM_CAMERA_TYPE extra (compared with the
     * camera facing in disableCameraByFacing), is replaced by the raised-hand count, is written by
     * setLastErrorCode, read by getRetryCount and passed to the settings menu.
     */
    private var bitrateIndex = -1
    /**
     * The URL preparePlayer plays; OnClassStarted builds it from the event and startPlayback sets
     * it through setStreamName.
     */
    private var defaultStreamUrl = ""
    /**
     * Rebuilt by loadPollResults from each result message and merged into the poll options by
     * applyPollResults.
     */
    private var pollResults: ArrayList<PollResultData> = arrayListOf()
    private var isInitialLoad: Boolean = true
    /**
     * The deep-link parameters parsed from PARAM_LIST; it supplies the entity name and id, the
     * session id and the rejoin flag.
     */
    private var paramList = ParamList()

    /**
     * Built on first use and shared by the HLS source, the DASH source and createMediaSource, so
     * every stream uses the same HTTP stack. The null argument leaves out a transfer listener.
     */
    private val dataSourceFactory by lazy {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        DefaultDataSourceFactory(this, null, httpDataSourceFactory)
    }

    /**
     * Wraps onRejoinTimeout (a rejoinRoom call) in a single Runnable built on first use.
     */
    private val rejoinRunnable by lazy { Runnable { onRejoinTimeout() } }

    companion object {
        @JvmStatic
        fun onStartSessionResponse(activity: LiveSessionActivity, response: String) {
            if(response.contains("success")){
                activity.onStartSessionResponse()
                activity.startFloatingAnimation()

                activity.mLiveSessionViewModel.getLiveClassId()?.let {
                    activity.mLiveSessionViewModel.markSessionStarted(it.toInt())
                }
            }

        }

        @JvmStatic
        fun getStartDialog(activity: LiveSessionActivity): AlertDialog? = activity.connectionHandler

        @JvmStatic
        fun reportException(activity: LiveSessionActivity, e: Exception, isPlayer: Boolean) {
            activity.reportAudioError(e, isPlayer)
        }

        @JvmStatic
        fun onPublishStarted(streamId: String?) {
            AppLogger.d("@@LiveSessionActivity", "onPublishStarted: $streamId")
            if (streamId != null) {
                ChatCountManager.getInstance().sendEvent(false, 154, streamId)
            }
        }

        @JvmStatic
        fun mainHandler(activity: LiveSessionActivity): Handler = activity.mainHandler

        @JvmStatic
        fun reportPlaybackError(activity: LiveSessionActivity, exoError: ExoPlaybackException, isPlayer: Boolean) {
            activity.reportError(exoError, isPlayer)
        }

        @JvmStatic
        fun getLocalVideoTrack(activity: LiveSessionActivity): HMSVideoTrack? = activity.localVideoTrack

        @JvmStatic
        fun stopFlowAndPush(activity: LiveSessionActivity) = activity.initSurfaceView()

        /**
         * Returns selectedIndex, the entity index set from the intent or the parameter list.
         */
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
        fun setPublisherHelper(activity: LiveSessionActivity, helper: BitratePopupMenu?) { helper?.let { activity.bitratePopupMenu = it } }

        /**
         * Hides the network-error overlay that showNetworkErrorMessage shows.
         */
        @JvmStatic
        fun hideOverlayLayout(activity: LiveSessionActivity) {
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
            // The raw string template only wraps the mic-disabled text; the toast appears 800 ms
            // later and stays 3 s, as showCustomToastMessage does.
            val message = """${activity.getString(R.string.mic_disabled)}"""
            activity.showCustomToastMessage(message, R.drawable.ic_new_microphone_toast_off)
        }

        @JvmStatic
        fun getPlayer(activity: LiveSessionActivity): SimpleExoPlayer? = activity.simpleExoplayer

        @JvmStatic
        fun setStreamUrl(activity: LiveSessionActivity, url: String) { activity.courseName = url }

        @JvmStatic
        fun onTourSkipClick(activity: LiveSessionActivity, it: View?) {
            activity.messageQueue?.cancel(true)
        }

        @JvmStatic
        fun getSnackbar(activity: LiveSessionActivity): Snackbar? = activity.snackbar

        @JvmStatic
        fun setSessionToken(activity: LiveSessionActivity, token: String?) { activity.sessionToken = token }

        @JvmStatic
        fun onTourNextClick(activity: LiveSessionActivity, it: View?) {
            activity.messageQueue?.current?.hide()
        }

        @JvmStatic
        fun getTrackSelector(activity: LiveSessionActivity): DefaultTrackSelector? = activity.trackSelector

        @JvmStatic
        fun setStreamName(activity: LiveSessionActivity, name: String) { activity.defaultStreamUrl = name }

        @JvmStatic
        fun runStartupSteps(activity: LiveSessionActivity) {
            activity.initViews()
            activity.setClickListeners()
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
        fun setMenuVisibility(activity: LiveSessionActivity, menuState: Int, isTimerActive: Boolean) {
            activity.setMenuVisibility(menuState, isTimerActive)
        }

        @JvmStatic
        fun onUnreadCountChanged(activity: LiveSessionActivity, count: Int) {
            // A positive count shows the badge only while the chat fragment is hidden; with chat
            // open the count is cleared at its source instead. Counts above 99 read "99+", for
            // example 150 shows "99+" and 7 shows "7".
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
        fun hideMicStatus(activity: LiveSessionActivity) = activity.hideMicStatus()

        @JvmStatic
        fun setSelectedOption(activity: LiveSessionActivity, selectedOption: OptionData?) { activity.selectedOption = selectedOption }

        @JvmStatic
        fun dismissSnackbar(ctx: LiveSessionActivity) {
            val snackbarInstance = ctx.snackbar
            if (snackbarInstance != null && snackbarInstance.isShown) {
                snackbarInstance.dismiss()
            }
        }

        @JvmStatic
        fun startPoll(success: Boolean, activity: LiveSessionActivity) {
            if (success) {
                // Results from any earlier poll are dropped before the new countdown starts, so
                // applyPollResults begins from an empty list and fills zero entries.
                activity.pollResults = arrayListOf()
                activity.createdPollData?.let { poll ->
                    // Poll duration is in seconds, 60 when not set
                    activity.startCountDownTimer((poll.duration ?: 60) * 1000L)
                    activity.pollViewModel.setPollStarted(true)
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
            // An empty or null message falls back to the generic "try again" text. Tutors see it
            // in the Exit/Retry dialog; students get the close banner.
            val msg = message?.takeIf { it.isNotEmpty() } ?: activity.getString(R.string.something_went_wrong_try_again)
            if(activity.isTutor){
                activity.connectionHandler?.setMessage(msg)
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
            activity.applySessionData(response.existingData)
            activity.joinHmsSession()
        }

        @JvmStatic
        fun onJoinError(activity: LiveSessionActivity, message: String?) {
            val msg = message?.takeIf { it.isNotEmpty() } ?: activity.getString(R.string.something_went_wrong_try_again)
            activity.joinDialog?.setMessage(msg)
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
            val code = errorResponse.code
            when (code) {
                0 -> {
                    activity.hasJoined = true
                    if(activity.isTutor){
                        activity.connectionHandler?.setMessage(activity.getString(R.string.failed_to_join_the_live_session))
                        activity.connectionHandler?.show()
                        activity.finish()
                    }else{
                        activity.bindSessionInfo(code,activity.getString(R.string.failed_to_join_the_live_session))
                    }
                }
                1 -> {
                    if(activity.isTutor){
                        activity.connectionHandler?.setMessage(activity.getString(R.string.failed_to_start_the_live_session))
                        activity.connectionHandler?.show()
                        activity.finish()
                    }else{
                        activity.bindSessionInfo(code,activity.getString(R.string.failed_to_start_the_live_session))
                    }
                }
                2 -> {
                    if(activity.isTutor){
                        activity.alertDialog?.setMessage(activity.getString(R.string.failed_to_end_the_live_session))
                        activity.alertDialog?.show()
                        activity.finish()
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

        /**
         * Writes the value into isExoRestarting.
         */
        @JvmStatic
        fun setPollEnabled(activity: LiveSessionActivity, isPollEnabled: Boolean) {activity.isExoRestarting = isPollEnabled }

        @JvmStatic
        fun onExistingSessionLoaded(activity: LiveSessionActivity, model: GetExistingSessionResponseModel?) {
            activity.runOnUiThread { refreshDescription(activity) }
            activity.setParticipantsViews()
        }

        @JvmStatic
        fun onCloseClick(activity: LiveSessionActivity, ignored: View?) = activity.finish()

        @JvmStatic
        fun callStartSession(activity: LiveSessionActivity) {
            activity.apply {
                callStartSession()
            }
        }

        @JvmStatic
        fun setJoined(activity: LiveSessionActivity, joined: Boolean) { activity.hasJoined = joined }

        @JvmStatic
        fun refreshDescription(activity: LiveSessionActivity) {

            activity.roomTitle = activity.mLiveSessionViewModel.getSessionTitle()

            activity.binding?.layoutControls?.tvTitle?.text = activity.mLiveSessionViewModel.getSessionTitle()

            activity.mLiveSessionViewModel.fetchSessionDetails()

            activity.joinHmsSession()

        }

        @JvmStatic
        fun onOptionClick(selectedIndex: Int, activity: LiveSessionActivity, anchor: View?) {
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
            activity.mLiveSessionViewModel.setLiveState(activity.mLiveSessionViewModel.getSessionState()?.isLive == true)
            if (!isConnected) {
                activity.postDelayedIfAlive({
                    activity.showNetworkErrorMessage(activity.getString(R.string.no_internet_error))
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

        private const val TAG: String = "@@LiveSessionActivity"

        private const val PARAM_IS_TUTOR = "PARAM_IS_TUTOR"

        private const val PARAM_IS_DEEPLINK = "PARAM_IS_DEEPLINK"

        private const val PARAM_IS_EXISTING_SESSION = "PARAM_IS_EXISTING_SESSION"

        private const val PARAM_WHO_CALLED_ME = "PARAM_WHO_CALLED_ME"

        private const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"

        private const val PARAM_IS_AGORA = "PARAM_IS_AGORA"

        private const val PARAM_LIST = "PARAM_LIST"

        private const val LIVE_SESSION_ID = "LIVE_SESSION_ID"

        private const val PARAM_SCREEN_TYPE = "PARAM_SCREEN_TYPE"

        private const val PARAM_VIDEO_TYPE = "PARAM_VIDEO_TYPE"

        private const val PARAM_MIC_TYPE = "PARAM_MIC_TYPE"

        private const val PARAM_CAMERA_TYPE = "PARAM_CAMERA_TYPE"

        private const val PARAM_PC_SESSION = "PARAM_PC_SESSION"

        fun buildIntent(
            context: Context,
            tutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            existingSession: String? = null,
            whoCalledMe: String,
            isTrialClass: Boolean? = false,
            isAgoraType: Int?,
            list: String? = null,
            screenType: String? = null,
            videoType: Boolean? = true,
            micType: Boolean? = true,
            cameraType: Int? = null,
            isPCSessionEnabled: Boolean? = false
        ): Intent {
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra(PARAM_IS_TUTOR, tutor)
                .putExtra(LIVE_SESSION_ID, sessionID)
                .putExtra(PARAM_IS_DEEPLINK, isDeeplink)
                .putExtra(PARAM_IS_EXISTING_SESSION, existingSession)
                .putExtra(PARAM_WHO_CALLED_ME, whoCalledMe)
                .putExtra(PARAM_IS_TRIAL_CLASS, isTrialClass)
                .putExtra(PARAM_IS_AGORA, isAgoraType)
                .putExtra(PARAM_LIST, list)
                .putExtra(PARAM_SCREEN_TYPE, screenType)
                .putExtra(PARAM_VIDEO_TYPE, videoType)
                .putExtra(PARAM_MIC_TYPE, micType)
                .putExtra(PARAM_CAMERA_TYPE, cameraType)
                .putExtra(PARAM_PC_SESSION, isPCSessionEnabled)
        }

    }

    /**
     * releasePlayer is the companion helper that runs endSession (leave, scheduled cleanup,
     * finish), and leaveRoom finishes again from its SDK result. The snackbar uses message type 1,
     * and isSessionEnded makes onStart open the end screen if the activity comes back.
     */
    private fun onTutorEndedSession() {
        releasePlayer(this@LiveSessionActivity)
        leaveRoom()
        val string = getString(R.string.tutor_ended_session)
        showSessionEndedMessage(string, 1)
        isSessionEnded = true
    }

    /**
     * Retry in the end-error dialog: on the main thread the dialog closes, a rejoin is marked
     * pending with the view model reconnecting, and rejoinRoom puts the stored mute states back on
     * the local tracks.
     */
    private fun onHmsEndErrorRetry(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            dialog?.dismiss()
            prepareRejoin()
            rejoinRoom()
        }
    }

    private fun onEndLiveClassSuccess(model: EndLiveClassResponseModel?) {
        // Gives the end response 1000 ms before finishing; the model is not read.
        exitAfterDelay(1000L)
    }

    private fun onHmsEndErrorExit(dialog: DialogInterface?, which: Int) {
        // Exit in the end-error dialog; the launch puts the finish on the main dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            finish()
        }
    }

    private fun resumeSessionTimer() {
        // Restarts the clock from the stored start, so the elapsed time continues rather than
        // starting again from zero.
        startSessionTimer(timerStartMillis)
    }

    private fun onPollOptionClicked(option: OptionData) {
        createdPollData?.let { submitPollAnswer(it, option) }
    }

    private fun onLiveEventsError(e: Throwable) {
        AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: error: $e")
    }

    // Forwards the active student count of a hybrid session to the room listeners
    private fun onStudentCountReceived(count: HybridSessionStudentCount?) {
        // A null count is only logged; otherwise the active-student count is posted with 0 as the
        // event's first value.
        AppLogger.d("##", "count: " + count?.data?.activeStudents)
        if (count != null) {
            ChatCountManager.getInstance().getEventBus().send(StudentCountEvent(0, count.data.activeStudents))
        }
    }

    private fun onHmsErrorRetry(dialog: DialogInterface?, which: Int) {
        // The retry path waits 1000 ms before closing the dialog and rejoining, and marks itself
        // as the chosen path.
        lifecycleScope.launch(Dispatchers.Main) {
            isRetrying = true
            isFallbackSelected = false
            delay(1000L)
            dialog?.dismiss()
            prepareRejoin()
            rejoinRoom()
        }
    }

    private fun onFragmentChanged(tag: String?) {
        // Opening chat hides the keyboard and opening the room clears its badge; every tab change
        // then resets the panels through refreshTabViews.
        if (tag == "ChatFragment") {
            hideKeyboard()
        } else if (tag == "RoomFragment") {
            binding?.ivRoomBadge?.let { ViewUtils.hide(it) }
        }
        refreshTabViews()
    }

    private fun onHmsErrorFallback(dialog: DialogInterface?, which: Int) {
        // The connection toast is skipped when a connectivity snackbar is already up, so the user
        // does not get the same news twice; after 1000 ms the fallback placeholder replaces the
        // stream.
        lifecycleScope.launch(Dispatchers.Main) {
            if (!hasShownConnectionError()) {
                showToast(R.string.connection_error)
            }
            isRetrying = false
            isFallbackSelected = true
            delay(1000L)
            dialog?.dismiss()
            switchToFallbackStream()
        }
    }

    private var connectionHandler: AlertDialog? = null
    /**
     * Set by applySessionData to the expected duration plus 300.
     */
    private var bufferedPositionMs: Long = 0
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isDeeplink: Boolean = false

    /**
     * Extension functions with this class as receiver are called like members; this one records
     * the hand-raise state and redraws the icon.
     */
    private fun LiveSessionActivity.onRoleChanged(state: HandRaiseState) {
        applyHandRaiseState(state)
    }

    private fun LiveSessionActivity.onMetaDataUpdated(values: HMSMetaDataValues?) {
        // A null blocked list counts as not blocked; otherwise the user counts as blocked when the
        // list holds their id as a string.
        val blockedUserIds = values?.blockedUserIds
        val blocked: Boolean
        if (blockedUserIds != null) {
            blocked = blockedUserIds.contains(dataManager.getUserId().toString())
            // For a student who is not blocked, the hand icon comes back only while hand raise is
            // on and the group is visible; a blocked student, or one whose hand raise is off, has
            // any raise withdrawn and the icon hidden.
            if(!isTutor) {
                if(!blocked){
                    if(mLiveSessionViewModel.isHandRaiseOn()) {
                        if (binding?.handRaiseGroup?.isVisible == true) {
                            binding?.ivHandRaise?.show()
                        }
                    } else {
                        withdrawHandraise()
                        updateHandRaiseIcon(true)
                    }
                }else {
                    withdrawHandraise()
                    updateHandRaiseIcon(true)
                }
            }
        } else {
            blocked = false
        }

        // A mic value draws the mic indicator and the status line from the cam value; a cam value
        // then rewrites the status line and shows the avatar only while the camera is off.
        values!!.mic?.let {
            setMicIndicatorVisible(it)
            setStatusText(buildStatusText(values.cam))
        }
        values.cam?.let {
            setLocalVideoVisible(it)
            setStatusText(buildStatusText(it))
            setAvatarVisible(!it)
        }
        // Hand raise stays enabled while a request is still in flight, even when the server's hr
        // flag is false.
        mLiveSessionViewModel.setHandRaiseEnabled(values.hr||mLiveSessionViewModel.isHandRaiseInFlight())
        AppLogger.d("@@LiveSessionActivity", "Handraise condition Values: ${values.hr} && ${!blocked} && ${binding?.handRaiseGroup?.isVisible == true}                && ${mLiveSessionViewModel.isHandRaiseOn()}")
        mLiveSessionViewModel.setHandRaiseFromServer(values.hr)
        refreshVideoView()
        val chat = values.chat
        // Only students react to the chat flag; each update sends the enabled or disabled event
        // again.
        if(!isTutor){
            if (chat){
                ChatCountManager.getInstance().bus.send(ChatEnabledEvent())
            } else {
                ChatCountManager.getInstance().bus.send(ChatDisabledEvent())
            }
        }
    }

    /**
     * Only false values act. A false cam stores false in isVideoMuted and updateVideoState then
     * enables the local video; a false mic stores false in isMuted and toggleMicrophone flips it
     * to muted after 300 ms.
     */
    private fun LiveSessionActivity.onMetaDataMicCam(values: HMSMetaDataValues?) {
        if (values != null) {
            values.cam?.let {
                if(!it) {
                    isVideoMuted = it
                    updateVideoState()
                }
            }
        }
        values!!.mic?.let {
            if(!it) {
                isMuted = it
                toggleMicrophone()
            }
        }
    }

    /**
     * A true value ends the speaking turn: status 96 shows the rejected toast, status 97 the ended
     * toast with the stream back on screen, and the hand-raise state is reset with the mic marked
     * muted. A false value is the acceptance: after 1000 ms the player is hidden and paused and
     * the WebRTC surface shows.
     */
    private fun LiveSessionActivity.onHandRaiseChanged(value: Boolean) {
        if (value) {
            if (mLiveSessionViewModel.getRaiseHandStatus() == 96) {
                this.showCustomToastMessage(this.getString(R.string.raise_hand_request_rejected), R.drawable.ic_new_hand_raise_message)
            } else if (mLiveSessionViewModel.getRaiseHandStatus() == 97) {
                this.showCustomToastMessage(this.getString(R.string.raise_hand_request_ended), R.drawable.ic_new_hand_raise_message)
                CoroutineScope(Dispatchers.Main).launch {
                    binding?.playerView?.isVisible = true
                    binding?.surfaceView?.isVisible = false
                    simpleExoplayer.playWhenReady = true
                }
            }
            mLiveSessionViewModel.setHandRaiseAllowed(false)
            mLiveSessionViewModel.setHandRaiseVisible(false)
            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            resetHandRaiseUi()
            isMuted = true
        } else {
            mLiveSessionViewModel.setHandRaiseAllowed(true)

            postDelayedIfAlive({
                binding?.playerView?.isVisible = false
                simpleExoplayer.playWhenReady = false
                binding?.surfaceView?.isVisible = true
            }, 1000L)
            this.showCustomToastMessage(this.getString(R.string.raise_hand_request_accepted), R.drawable.ic_new_hand_raise_message)

            this.showSnackbar(this.getString(R.string.you_are_speaking), -2, 107)
            isMuted = false
        }
    }

    private fun LiveSessionActivity.onStageStateChanged(state: Boolean) {
        // Only a false value acts: the hand-raise data is cleared, a tutor is marked for a rejoin
        // through isCameraOn and the stage flag, and a student keeps a pending refresh.
        if (!state) {
            mLiveSessionViewModel.getSessionState()?.handRaiseLiveData?.value = false
            mLiveSessionViewModel.getSessionState()?.isHandRaiseBlocked = false
            if (isTutor) {
                isCameraOn = true
                mLiveSessionViewModel.setStageOn(true)
            } else {
                hasPendingRefresh = true
            }
            checkHandRaiseEligibility()
        }
    }

    private fun LiveSessionActivity.onRaisedHandCountChanged(count: Int) {
        // The raised-hand count is written into bitrateIndex and shown in the top text.
        bitrateIndex = count
        updateBitrateText()
    }

    private fun LiveSessionActivity.onCourseEnded(details: LiveCourseDetails) {
        finish()
    }

    private fun LiveSessionActivity.onCourseDetails(courseData: LiveSessionCourseDetails) {
        // The course name and chat badge show only for a live course that is not active.
        mLiveSessionViewModel.setCourseData(courseData.data.course)
        if(mLiveSessionViewModel.isLiveCourse()) {
            if(!mLiveSessionViewModel.isCourseActive()) {
                binding?.tvCourseName?.show()
                binding?.chatLayout?.tvChatBadge?.show()
            }
        }
    }

    private fun LiveSessionActivity.onParticipantCountChanged(count: Int) {
        // The count is drawn 2000 ms later. With the formatted count disabled, a tutor's own entry
        // is left out: 1 or less shows "0" and 5 shows "4"; students see the raw count.
        AppLogger.d("@@LiveSessionActivity", "onParticipantCountChanged: $count")
        postDelayedIfAlive({
            if(mLiveSessionViewModel.isParticipantCountVisible()) {
                binding?.participantCountLayout?.tvParticipantCount?.text =
                    mLiveSessionViewModel.formatCount(count, 1)
            }else {
                if (this.isTutorMode()) {
                    if (count <= 1) {
                        binding?.participantCountLayout?.tvParticipantCount?.text = "0"
                    } else {
                        binding?.participantCountLayout?.tvParticipantCount?.text = (count - 1).toString()
                    }
                } else {
                    binding?.participantCountLayout?.tvParticipantCount?.text = count.toString()
                }
            }

        }, 2000L)
    }

    private fun LiveSessionActivity.hideLayout(text: String?) {
        // The text is not read; the participant-count layout is hidden.
        binding?.participantCountLayout?.root?.hide()
    }

    private fun LiveSessionActivity.onChatToggled(chatGone: Boolean?) {
        // The chat flag is not read; any change removes the stats observers.
        disposeStatsObservers()
    }

    private fun LiveSessionActivity.onPendingActionDue() {
        runPendingAction()
    }

    private fun LiveSessionActivity.onJoinResponseV3(response: JoinHmsSessionResponseV3) {
        // joinHmsSession stores the response's HLS URL before this check, so handleHlsUrl plays
        // the URL of this same response.
        joinHmsSession(response)
        if (response.data.hms.hlsUrl.isValid()) {
            handleHlsUrl()
        }
    }

    private fun LiveSessionActivity.onMetaDataPosted(hmsMetaDataValues: HMSMetaDataValues) {
        applyMetaDataValues(hmsMetaDataValues)
    }

    private fun LiveSessionActivity.onJoinResponse(model: JoinHMSSessionResponseModel?) {
        if (model != null) {
            handleJoinResponse(model)
        }
        // Playback starts from here only when the response carries a valid HLS URL;
        // handleJoinResponse has already stored it.
        if (model!!.data.hlsUrl.isValid()) {
            handleHlsUrl()
        }
    }

    /**
     * Created in initExoPlayer; saveTrackParameters checks isInitialized before reading it.
     */
    private lateinit var trackSelector: DefaultTrackSelector

    /**
     * The shared delay for re-hiding the system bars, the auto-hide of the controls and the
     * tutor's mic snackbars.
     */
    private var bufferTimeoutMs: Long = 7000
    /**
     * Created in onCreate before the layout; showFancyShowcase adds tour steps to it and
     * startQueue shows them.
     */
    lateinit var messageQueue: FancyShowCaseQueue
    private var isInternetLost = false
    /**
     * Set from the session's expectedDuration in applySessionData. While it is 0, the session
     * clock never calls onTimerTick.
     */
    private var endTimeMillis: Long = 0L
    /**
     * Holds the time-exceeded dialog; the end paths dismiss it.
     */
    var progressDialog: DialogListener? = null
    var fallbackAlertDialog: AlertDialog? = null

    /**
     * Retry in the network-failed dialog sets the session helper's refreshVideoView live data to
     * true on the main dispatcher.
     */
    fun onFallbackDialogConfirm(di: DialogInterface, pos:Int){
        requireFromMethod(9, "setPositiveButton")
        lifecycleScope.launch(Dispatchers.Main) {
            mLiveSessionViewModel.getLiveSessionHelper()?.refreshVideoView?.value = true
        }
    }

    /**
     * Cancel in the same dialog finishes the activity through postDelayedIfAlive with no delay.
     */
    fun onFallbackDialogCancel(di: DialogInterface, pos:Int){
        requireFromMethod(10, "setNegativeButton")
        exitAfterDelay(0L)
    }

    private fun onEndLiveSessionSuccess(endLiveClassResponseModel: EndLiveClassResponseModel) {
        // Every dialog that might still be open is closed before the screen finishes.
        progressDialog?.dismiss()
        connectionHandler?.dismiss()

        alertDialog?.dismiss()

        AppLogger.d("@@LiveSessionActivity", "insides endLiveSession tutor end: ")

        (this.application as ValmeraApplication).rxBus
            .send(LiveClassEndedEvent(endedByTutor))

        // handle sharable link content data observer here
        val endLiveSessionResponseData = endLiveClassResponseModel.getData()
        // The shareability data goes out on the bus only when the response has it; the screen
        // finishes 500 ms later either way.
        val sessionShareabilityApproved: AppSharingData? = endLiveSessionResponseData?.getShareabilityDialog()
        if(sessionShareabilityApproved != null)
            (this.application as ValmeraApplication).rxBus.send(sessionShareabilityApproved)
        exitAfterDelay(500L)
    }

    fun onInternetFlowNotWorking(isNotWorking: Boolean?){
        // A null value is ignored; true shows the network-failed dialog that
        // observeInternetFlowNotWorkingDialog built.
        isNotWorking?.let {
            if (it) {
                requireFromMethod(7, "observeInternetFlowNotWorkingDialog")
                fallbackAlertDialog?.show()
            } else {
                requireFromMethod(8, "observeInternetFlowNotWorkingDialog")
            }
        }
    }

    fun showNetworkErrorMessage(message: String){
        // The overlay, its text and the animated failure image are shown together;
        // hideOverlayLayout hides it again.
        binding?.layoutNetworkError?.root?.let { ViewUtils.show(it) }
        binding?.layoutNetworkError?.tvMessage?.text = message
        binding?.layoutNetworkError?.ivNetworkError?.let {
            Glide.with(this).load(R.drawable.ic_network_failed_loading).into(it)
        }
    }

    fun onPollCountUpdated(hasNewPolls: Boolean?){
        // The poll count badge is only shown while the polls screen is not open
        if (ViewUtils.isTrue(hasNewPolls) && !getPollsFragment().isVisible) {
            // The badge view is looked up by id on each call rather than through the binding.
            val tvPollCount = findViewById<TextView>(R.id.tvPollCount)
            ViewUtils.show(tvPollCount)
        } else {
            val tvPollCount = findViewById<TextView>(R.id.tvPollCount)
            ViewUtils.hide(tvPollCount)
        }
    }

    fun hideNoticeLayout(){
        // After the notice goes, refreshLayout closes the side menu and resets the corner
        // rounding.
        binding?.llNotice?.visibility = View.GONE
        refreshLayout()
    }

    fun onExitDialogConfirm(di: DialogInterface?, which: Int){
        // OK in the join-error dialog: cleanup is posted and a finish is posted behind it, both
        // with no delay.
        runOnUiThread {
            di?.dismiss()
            performCleanUp(0L)
            exitAfterDelay(0L)
        }
    }

    fun onHmsMetaDataReceived(it: HMSMetaDataValues){
        // HmsManager applies the metadata and calls back handleMetaDataUpdate on success and
        // handleMetaDataFailure on failure; a tutor also pushes the values to the view model.
        val hmsManager: HmsManager = HmsManager
        hmsManager.handleMetaData(it, ::handleMetaDataUpdate, ::handleMetaDataFailure)
        if (isTutor)
            mLiveSessionViewModel.updateSessionMetaData(it)
    }

    fun onHandRaiseClicked(isHandRaisedClicked: Boolean?){
        AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: isActivityHandRaiseClicked: $isHandRaisedClicked")
        // The click value decides only whether onClickBottomMenu is told the user is an audience
        // member or a peer.
        onClickBottomMenu(isHandRaisedClicked!!)
    }

    fun onLiveDataEvent(enable: Boolean?){
        AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: ")
        // The event's flag is the requested orientation: true locks portrait, false locks
        // landscape.
        handleOrientationChanges(enable!!)
    }

    fun onCloseClicked(view: View?){
        finish()
    }

    /**
     * stopExoplayer saves the player's window and position here before releasing it.
     */
    var resumeWindow = 0
    var resumePosition = 0L
    /**
     * True from startCountDownTimer until the poll countdown finishes.
     */
    var isCountDownRunning = false
    /**
     * The seek position initExoPlayer starts from; the tutor branch of the timer event also counts
     * it down by one per tick and shows it as mm:ss.
     */
    var lastPlaybackPosition = 0L
    var retryDialog: AlertDialog? = null
    /**
     * While true, the watermark task leaves the watermark still and the tutor-ended event is
     * ignored.
     */
    var isPollActive3 = false
    var isPlayerReady = false
    var isSessionEnding = false
    /**
     * Created by initExoPlayer; stopExoplayer and performCleanUp release it but the property stays
     * initialized, so isInitialized checks do not tell a released player from a live one.
     */
    private lateinit var simpleExoplayer: SimpleExoPlayer
    var currentState = -1

    private fun onLiveEvent(activity: LiveSessionActivity, event: LiveEvent?) {
        // Events come from the student-count bus in subscribeToEvents, on the main scheduler. Each
        // branch checks one event type.
        if (event is OnClassStarted) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnClassStarted")
            activity.mLiveSessionViewModel.setClassLive(true)
            activity.mLiveSessionViewModel.setStreamId(event.streamId);
            // The playback URL is built from the event: a base URL B and stream id 42 give
            // "B/streams/42_adaptive.m3u8".
            activity.defaultStreamUrl = "${event.baseUrl}/streams/${event.streamId}_adaptive.m3u8";
            AppLogger.d("@@LiveSessionActivity", "Player URL: " + activity.defaultStreamUrl);

            activity.startSessionIfNeeded()

            // The player is created once; later class-started events only hide the waiting text.
            activity.postDelayedIfAlive({
                if (!activity.isPlayerInitialized) activity.initExoPlayer();
                activity.setWaitingForTutor(false);
                activity.binding?.tvWaitingForTutor?.setVisibility(View.GONE)
            }, 0L);

            if (activity.isMicMuted) activity.hideVideoBottomTopViews()
            activity.showTutorVideo()
        } else if (event is OnStartSession) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnStartSession")

            if (activity.isTutor) {
                // Only tutors act. After 100 ms the user list is fetched and a new observer is
                // added on the start status, so each repeated event adds one more.
                AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: startSession response received");
                activity.postDelayedIfAlive({
                    activity.getStudentDetails(0);
                    val statusObserverHolder = activity.mLiveSessionViewModel.getStartSessionStatus()
                    statusObserverHolder.observe(activity, Observer { status: String? -> startSessionResponse(activity, status) })
                }, 100L);
            }
        } else if (event is OnTutorVideoEnabled) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorVideoEnabled");
            activity.showTutorVideo()
            activity.showTutorPlaceholder(false);
            activity.setTutorVideoIcon(true);
        } else if (event is OnTutorVideoDisabled) {
            // The status line, placeholder and icon change only in an HMS session.
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorVideoDisabled");
            if (activity.mLiveSessionViewModel.isHmsEnabled()) {
                activity.updateTutorStatus(activity.getTutorStatusText(false, false));
                activity.showTutorPlaceholder(true);
                activity.setTutorVideoIcon(false);
            }
        } else if (event is OnTutorAudioEnabled) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
            // Tutors also get a snackbar after bufferTimeoutMs, skipped in picture-in-picture;
            // everyone gets the toast, and in an HMS session the status line and mic icon are
            // redrawn.
            if (activity.isTutor) {
                val message = activity.getString(R.string.tutor_unmuted_mic);
                activity.postDelayedIfAlive({
                    if (!activity.isInPictureInPictureMode) activity.addSessionMessage(message, -1, 108);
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
                    if (!activity.isInPictureInPictureMode) activity.addSessionMessage(message, -2, 108);
                }, activity.bufferTimeoutMs);
            }
            val string = activity.getString(R.string.tutor_mic_is_muted);
            activity.showCustomToastMessage(string, R.drawable.ic_new_microphone_toast_off);
            if (activity.mLiveSessionViewModel.isHmsEnabled()) {
                // getTutorStatusText ignores its arguments and reads the last recorded state;
                // setTutorMicIcon then records the change and redraws the line.
                activity.updateTutorStatus(activity.getTutorStatusText(false));
                activity.setTutorMicIcon(false);
            }
        } else if (event is OnTutorDisconnected) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorDisconnected")
            // The class is marked not live at once; the message and the cleared video surface
            // follow on a posted action.
            activity.mLiveSessionViewModel.setClassLive(false);
            activity.postDelayedIfAlive({
                val message = activity.getString(R.string.network_issue_tutor_end_error);
                activity.showTutorDisconnected(message);
                activity.simpleExoplayer.clearVideoSurface()
            }, 0L);
        } else if (event is OnTutorEndedSession) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorEndedSession")
            // The event is ignored after a join error, for tutors, during a poll, while leaving
            // and when back is allowed; otherwise the end views show and the session is ended on
            // the server.
            if (activity.hasJoined || activity.isTutor || activity.isPollActive3 || activity.isAudioEnabled || activity.canGoBack) {
                return;
            }
            activity.runOnUiThread(Runnable { activity.showSessionEndedViews() });
            // Flow type 1 ends by entity name through the v2 request; any other flow ends by class
            // id. The screen finishes 500 ms after the end response arrives.
            if (activity.dataManager.getLiveFlowType() == 1) {
                activity.mLiveSessionViewModel.endSessionV2(EndSessionRequest(activity.paramList.entityName, activity.classId));
            } else {
                activity.mLiveSessionViewModel.endSession(activity.classId, null, activity.agoraFlag);
            }
            activity.mLiveSessionViewModel.getEndSessionResponse().observe(activity, Observer { model ->
                activity.onEndSessionResponse(model)
            })
        } else if (event is OnTimerTick) {
            // Only a tutor with selectedIndex other than 4 counts down lastPlaybackPosition and
            // shows it; every tick then logs and shows the event's time.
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
            // The result JSON is parsed straight into the results model; a malformed payload
            // throws here, inside the subscription.
            val pollResultData = Gson().fromJson(
                event.resultJson,
                PollResultDataHMS::class.java
            ) as PollResultDataHMS
            activity.loadPollResults(pollResultData)
        }
    }

    private fun startSessionResponse(activity: LiveSessionActivity, status: String?) {
        // Only "success" marks the session connected and live and saves it as the active session;
        // a null or other status skips that part.
        if (status.equals("success")) {
            if (!activity.mLiveSessionViewModel.isSessionConnected()) {
                activity.binding?.llReconnecting?.setVisibility(View.GONE)
                activity.binding?.tvReconnecting?.setVisibility(View.GONE)
                activity.hideReconnectingViews()
                activity.refreshConnectionStatus()
                activity.setStatusText(activity.getString(R.string.connected))
                // The connected text is set both through setStatusText and through
                // refreshConnectionStatus, so the status line ends as "connected" in either order.
                activity.refreshConnectionStatus()
            }
            activity.onSessionConnected()

            activity.mLiveSessionViewModel.setClassLive(true)
            activity.mLiveSessionViewModel.setReconnecting(false)
            activity.dataManager.setActiveLiveSession(activity.classId.toString())
            activity.setRetryingConnection(false)
            activity.mLiveSessionViewModel.setNetworkLost(false)
        }
        AppLogger.d("session recording ", activity.mLiveSessionViewModel.getRecordingLog())
        // Recording is requested only while the player is not buffering (isRecording false).
        if (!activity.isRecording) {
            activity.mLiveSessionViewModel.requestRecordingStart()
        }

        // The steps below run for any status, including a failed one.
        activity.mLiveSessionViewModel.onSessionJoined()
        activity.startTimeSpentTracking()
        activity.startHeartbeat()
        activity.updateHandRaise(activity.isHandraiseEnabled)
        activity.updateChat(activity.mLiveSessionViewModel.isChatEnabled())
        activity.setupPolls()
        activity.setupDoubts()
        activity.setupParticipants()
        activity.mLiveSessionViewModel.updateSessionConfig(activity.paramList)
    }

    fun getStudentMetaData(): HmsStudentMetaData? {
        // Returns null when there is no SDK, no local peer or no metadata; Gson throws on metadata
        // that is not valid JSON.
        val hmsSdk: HMSSDK? = HmsManager.getHmsSdk()
        val localPeer: HMSPeer? = hmsSdk?.getLocalPeer()
        val metadata: String? = localPeer?.metadata
        if (metadata != null) {
            return GsonBuilder().create().fromJson(metadata, HmsStudentMetaData::class.java)
        }
        return null
    }

    fun createRetryDialog(): AlertDialog {
        // Same Exit and Retry buttons as buildExitDialog; observeErrors keeps this one as
        // alertDialog. It cannot be cancelled, so a button is the only way out.
        val dialog = AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialogInterface, which -> onHmsEndErrorExit(dialogInterface, which) }
            .setPositiveButton(R.string.retry) { dialogInterface, which -> onHmsEndErrorRetry(dialogInterface, which) }
            .setCancelable(false)
            .create()
        return dialog
    }

    fun startCountDownTimer(millis: Long) {
        // The timer ticks every 1000 ms, and its finish clears isCountDownRunning and the poll
        // state.
        val timer: CountDownTimer = SessionCountDownTimer(millis, this)
        countDownTimer = timer
        isCountDownRunning = true
        timer.start()
    }

    fun setObservers() {
        AppLogger.d("@@LiveSessionActivity", "setObservers: ")
        // The peer, raised-hand, chat and muted-student observers apply only when HMS is off; the
        // others apply in both modes. onCreate and each later onResume call this, and each call
        // adds observers again.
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

    fun startQueue() {
        AppLogger.d("@@LiveSessionActivity", "startQueue: ")
        // The completion listener records the tour as shown and schedules the auto-hide of the
        // controls.
        messageQueue?.setCompleteListener(object : OnCompleteListener {
            override fun onComplete() {
                setTutorialShown(true)
                onTutorialCompleted()
            }
        })
        // One back-stack entry is popped before the tour shows, so a side fragment does not cover
        // it.
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
        }
        messageQueue?.show()
    }

    fun stopExoplayer() {
        AppLogger.d("@@LiveSessionActivity", "stopExoplayer: ")
        // Without a player only the view-model list and the live indicator are cleared; with one,
        // its position is saved and it is stopped, emptied, detached and released.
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
        mLiveSessionViewModel.getPeerVideoList().clear()
        mLiveSessionViewModel.setPeerVideoList(ArrayList())
        binding?.layoutControls?.ivLiveIndicator?.let { ViewUtils.hide(it) }
    }

    private var startTimeMillis: Long = 0
    private lateinit var mConnection: ServiceConnection
    private var isServiceBound: Boolean = false
    private var isFirstInit: Boolean = true

    fun getDataSourceFactory(): DataSource.Factory {
        // Creates the factory on first access and reuses it afterwards.
        return dataSourceFactory
    }

    fun observeMuteNotification() {
        AppLogger.d(TAG, "observeMuteNotification: ")
        // A true value ends or rejects the speaking turn and false accepts it; see
        // onHandRaiseChanged.
        mLiveSessionViewModel.getMuteNotification().observe(this) {
            onHandRaiseChanged(it)
        }
    }

    fun disableCameraByFacing() {
        // A mismatch between the requested index and the current facing switches the camera: index
        // 1 with the front camera, or index 0 with the back camera.
        if (bitrateIndex == 1 && HmsManager.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name
            == HMSVideoTrackSettings.CameraFacing.FRONT.name
        ) {
            updateCameraOption(false)
        } else if (bitrateIndex == 0 && HmsManager.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name
            == HMSVideoTrackSettings.CameraFacing.BACK.name
        ) {
            updateCameraOption(false)
        }
    }

    fun getIntentData() {
        AppLogger.d(TAG, "getIntentData: ")
        // Reads the extras with the same key strings buildIntent uses; every read has its own
        // default.
        mLiveSessionViewModel.setPcSession(intent.getBooleanExtra("PARAM_PC_SESSION", false))
        sessionToken = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        callerName = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        endedByTutor = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        agoraFlag = intent.getIntExtra("PARAM_IS_AGORA", -1)
        mLiveSessionViewModel.setAgoraFlag(agoraFlag)
        HmsManager.setHmsSession(mLiveSessionViewModel.isHmsSession())
        // Only an existing-session value of "0" reads the entity id, type and title extras; a
        // missing value becomes "0", but the start time is reset only on this branch.
        if (sessionToken.equals("0")) {
            selectedIndex = intent.extras?.getInt("PARAM_ENTITY_ID") ?: 0
            sessionType = intent.extras?.getInt("PARAM_TYPE") ?: 0
            roomTitle = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else {
            if (sessionToken == null) {
                sessionToken = "0"
            }
            startTimeMillis = 0
        }


        // The id is used only when it is valid and not the text "null"; a non-numeric id makes
        // toInt throw.
        if (intent.getStringExtra("LIVE_SESSION_ID").isValid()
            && intent.getStringExtra("LIVE_SESSION_ID") != "null"
        ) {
            classId = intent.getStringExtra("LIVE_SESSION_ID").run { this?.toInt() } ?: -1
        }

        // audioOn holds the video extra and isHandRaised the mic extra; both default to true.
        audioOn = intent.getBooleanExtra("PARAM_VIDEO_TYPE", true)
        isHandRaised = intent.getBooleanExtra("PARAM_MIC_TYPE", true)
        // The preview's mic and camera choices are the tutor's state at the join.
        isMuted = !isHandRaised
        isVideoMuted = !audioOn
        // Default 0 when the extras bundle is missing; disableCameraByFacing compares it with the
        // camera facing.
        bitrateIndex = intent.extras?.getInt("PARAM_CAMERA_TYPE") ?: 0
        isDeeplink = intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        // The access token replaces the existing-session value read above, so later "0" checks
        // compare against the token.
        setSessionToken(this@LiveSessionActivity, dataManager.getAccessToken())
        hmsRoomId = intent.getStringExtra("PARAM_SCREEN_TYPE")
        // The parameter list JSON is used only when present, not "null" and not empty. Its
        // sessionId overrides classId, its first entity id becomes selectedIndex (-1 when there is
        // none) and its entity name becomes the room title.
        if (intent.getStringExtra("PARAM_LIST") != null
            && intent.getStringExtra("PARAM_LIST").toString() != "null"
            && intent.getStringExtra("PARAM_LIST").toString().isNotEmpty()
        ) {
            paramList = Gson().fromJson(
                intent.getStringExtra("PARAM_LIST").toString(), ParamList::class.java
            )
            paramList.sessionId?.let { classId = it }
            selectedIndex = paramList.entityIds?.get(0)?.toInt() ?: -1
            roomTitle = paramList.entityName.toString()
        }
    }

    fun switchStudentToHls() {
        AppLogger.d(TAG, "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLag()}")
        // Only a session that is not zero-lag switches back: the WebRTC view is torn down (which
        // restarts the player), the mic control is hidden and the rejoining text shows.
        if (!mLiveSessionViewModel.isZeroLag()) {
            mLiveSessionViewModel.setZeroLag(isZeroLag = false)
            disposeWebRtcView()
            hideMicStatus()
            postDelayedIfAlive({
                binding?.neStudentView?.imvNoFeed?.show()
                binding?.neStudentView?.imvVideoOff?.hide()
                binding?.lsMicTV?.show()
                binding?.lsMicTV?.text =
                    getString(R.string.rejoining_the_live_session)
            }, 0)
        }
    }

    fun getMuteMessage(isMuted: Boolean?, isTutor: Boolean): String {
        var returnVal = ""
        // Only an explicit false gives a message; null or true returns an empty string. Tutors get
        // the "you have turned off" texts and students the tutor texts, chosen by whether the
        // media settings' mic is on.
        if (isMuted != null && !isMuted) {
            returnVal = if (isTutor) {
                if (mLiveSessionViewModel.getMediaSettings().mic == true) {
                    getString(R.string.you_has_turned_off_their_video)
                } else {
                    getString(R.string.you_have_turned_off_their_mic_and_video)
                }

            } else {
                if (mLiveSessionViewModel.getMediaSettings().mic == true) {
                    getString(R.string.tutor_has_turned_off_their_video)
                } else {
                    getString(R.string.tutor_have_turned_off_their_mic_and_video)
                }
            }
        }
        return returnVal
    }

    /**
     * Initiate HMS Session
     */
    fun initiateSession() {
        AppLogger.d(TAG, "initiateSession: ")
        showHmsStatus(getString(R.string.Initiating_the_live_session))

        // The first call loads or creates the session through doAntMediaTask; every later call
        // treats the session as reconnecting.
        if (isFirstInit) {
            doAntMediaTask()
            isFirstInit = false
        } else {
            if (!isTutor) {
                // student has joined the session
                CoroutineScope(Dispatchers.Default).launch {

                    // Waiting for delay if tutor has ended the session
                    // then ending the poll and sending the notification accordingly.
                    delay(3000)
                    // After reconnecting online with no active poll, an answer picked while
                    // offline is sent now; otherwise it is dropped.
                    if (isInternetWorking && !isPollActive) {
                        createdPollData?.let {
                            selectedOption
                                ?.let { it1 -> submitPollAnswer(it, it1) }
                        }
                    } else {
                        selectedOption = null
                    }
                    // An inactive session after the wait means the tutor ended it; otherwise the
                    // poll state is cleared.
                    if (mLiveSessionViewModel.isSessionActive().not()) {
                        showCustomToastMessage(getString(R.string.network_issue_tutor_end_error), null)
                    } else {
                        notifyPollEnded(this@LiveSessionActivity)
                    }
                }
                
                // The student also gets the connected toast, loses the loader and has the session
                // info reloaded.
                showConnectedToastMessage(getString(R.string.connected))
                hideLiveClassStudentLoader()
                startSessionPolling()
            }
            // On the main thread: a tutor with a rejoin pending has the existing-session value set
            // to "1" and joins again; a student with the stream active resumes the player and
            // clears the pending refresh, joining again only outside an HMS session. Poll state is
            // cleared in both cases.
            postDelayedIfAlive({
                when {
                    isTutorMode() -> {
                        if (isRejoinPending) {
                            AppLogger.d(
                                TAG,
                                "observeInternetConnection: rejoining hms session"
                            )
                            setSessionToken(this@LiveSessionActivity, "1")
                            rejoinHMSSession()
                        }
                    }

                    isHlsPlayback -> {
                        if (::simpleExoplayer.isInitialized) {
                            simpleExoplayer.playWhenReady = true
                            hasPendingRefresh = false
                        }
                        if (mLiveSessionViewModel.isHmsSession().not()) {
                            rejoinHMSSession()
                        }
                    }
                }

                notifyPollEnded(this@LiveSessionActivity)
            }, 0)
        }

    }

    fun observeNetworkChange() {
        AppLogger.d(TAG, "observeNetworkChange: ")
        // The network-available flag is fed to onStageStateChanged, so a false value resets the
        // hand-raise stage.
        mLiveSessionViewModel.getNetworkState()?.networkAvailable?.observe(this) {
            onStageStateChanged(it)
        }
    }

    /**
     * HANDLE LIVE AND STUDENT VIEW
     */
    fun switchStudentViewToZeroLagLive() {
        AppLogger.d(TAG, "switchStudentViewToZeroLagLive: ")
        // Only students: on the main dispatcher the mic status goes, the no-feed image shows and
        // the mic text appears.
        if (!isTutor) {
            lifecycleScope.launch(Dispatchers.Main) {
                hideMicStatus(this@LiveSessionActivity)
                binding?.neStudentView?.imvNoFeed?.show()
                binding?.neStudentView?.imvVideoOff?.hide()
                binding?.lsMicTV?.show()
            }
        }
    }

    fun isHandRaiseActive(): Boolean {
        // True only for a pending (HR_REQ) or accepted (HR_ACC) raise.
        return (mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ ||
                mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC)
    }

    fun buildExitDialog(): AlertDialog {
        // Exit finishes and Retry rejoins; this dialog is kept as connectionHandler and shown for
        // tutors' start errors.
        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which ->
                onHmsEndErrorExit(
                    dialog,
                    which
                )
            }
            .setPositiveButton(R.string.retry) { dialog, which ->
                onHmsEndErrorRetry(
                    dialog,
                    which
                )
            }
            .setCancelable(false).create()
    }

    fun stopScreenCapture() {
        // Stop the capture here
        AppLogger.d(TAG, "stopService: ")
        // Unbinds only a bound service, then sends STOP to the capture service and marks it
        // unbound.
        if (isServiceBound) unbindService(mConnection)
        val serviceIntent = Intent(this, ScreenCaptureService::class.java)
        serviceIntent.action = "STOP"
        stopService(serviceIntent)
        isServiceBound = false

    }

    fun buildTrackSettings(): HMSTrackSettings {
        // Tutors get audio and video whose initial mute state follows isMuted and isVideoMuted,
        // with the hardware echo canceller only when the view model enables it. Students get audio
        // alone with the canceller off. Both flags must be set before the SDK is built.
        return if (isTutor) {
            HMSTrackSettings.Builder()
                .audio(
                    HMSAudioTrackSettings.Builder()
                        .initialState(if (isMuted) HMSTrackSettings.InitState.MUTED else HMSTrackSettings.InitState.UNMUTED)
                        .setUseHardwareAcousticEchoCanceler(
                            isTutor &&
                                    mLiveSessionViewModel.isEchoCancellationEnabled()
                        ).build()
                )
                .video(
                    HMSVideoTrackSettings.Builder().disableAutoResize(true)
                        .initialState(if (isVideoMuted) HMSTrackSettings.InitState.MUTED else HMSTrackSettings.InitState.UNMUTED)
                        .build()
                )
                .build()
        } else {
            HMSTrackSettings.Builder().audio(
                HMSAudioTrackSettings.Builder()
                    .setUseHardwareAcousticEchoCanceler(false)
                    .build()
            ).build()
        }
    }

    /**
     * Created on the tutor's first status and updated in place afterwards; the HLS state change
     * dismisses it.
     */
    private var statusDialog: SessionStatusDialog? = null
    private var previousIndex: Int = -1
    /**
     * Read by hideVideoBottomTopViews, showSnackbar and getSessionStarted; while false neither of
     * the first two resets the UI.
     */
    private var sessionStarted: Boolean = false

    /**
     * The three properties below are used as fragments: showSideMenuFragment and the portrait tabs
     * put them in fragmentContainer, and each is created once per activity on first use.
     */
    val participantsViewModel: ParticipantsViewModel by lazy { ParticipantsViewModel() }

    val pollViewModel: PollViewModel by lazy { PollViewModel() }

    val statsReporter: StatsReporter by lazy { StatsReporter() }

    private lateinit var userName: String

    fun switchToHandRaiseView() {
        AppLogger.d("@@LiveSessionActivity", "switchViewToWebRtc: isWebRtc requested:")

        // A requested WebRTC stream pauses the player first; then the speaking view shows, with
        // the hand image visible and its text hidden but still taking space.
        lifecycleScope.launch {
            if (mLiveSessionViewModel.isWebRtcRequested()) {
                stopCurrentStream()
            }
            prepareHandRaiseView()
            binding?.surfaceViewRenderer?.let { ViewUtils.show(it) }
            binding?.handRaiseLayout?.handRaiseImage?.let { ViewUtils.show(it) }
            binding?.handRaiseLayout?.handRaiseText?.let { ViewUtils.makeInvisible(it) }
        }
    }

    fun getStatusDialog(): SessionStatusDialog? = statusDialog

    fun isSessionStreamEnabled() =
        if (mLiveSessionViewModel.getSessionStreamState()?.isOverridden == true)
            mLiveSessionViewModel.getSessionStreamState()?.overrideValue == true
        else
            mLiveSessionViewModel.getSessionStreamState()?.enabledState?.value ?: true

    fun observeParticipantCount() {
        AppLogger.d("@@LiveSessionActivity", "observeParticipantCount: ")
        // The same observer is added again by setupParticipants after each successful start.
        mLiveSessionViewModel.getParticipantCount().observe(this, Observer {
            onParticipantCountChanged(it)
        })
    }

    fun clearPollState() {
        // The countdown always stops. Without a pending poll the poll itself is dropped; with one,
        // the poll stays, isPollActive stays true and the pending flag is used up, so the next
        // call clears it.
        countDownTimer?.cancel()
        if (!isPollPending)
        {
            createdPollData = null
            mLiveSessionViewModel.updateCreatedPoll(null)
        }

        selectedOption = null
        isPollActive = createdPollData != null
        mLiveSessionViewModel.setPollSubmitted(false)
        isWaitingForRoom = false
        if (isPollPending) isPollPending = false

    }

    fun isPortraitMode(): Boolean {
        val isPortraitMode =
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        AppLogger.d("@@LiveSessionActivity", "isPortraitMode: $isPortraitMode")
        return isPortraitMode
    }

    fun finishWithSettingsPermissionError() {
        showToastMessage(getString(R.string.enable_permissions_from_settings), 0)
        finish()
    }

    fun finishWithRequiredPermissionError() {
        showToastMessage(getString(R.string.required_permission), 1)
        finish()
    }

    fun isShowcaseCompleted(): Boolean {

        // Each role has its own show-once id; the tour counts as done when that role's first step
        // has been shown before.
        if (isTutor && FancyShowCaseView.Builder(this)
                .showOnce(getString(R.string.openvidu_showcase_tutor_overview_id)).build().isShownBefore()
        ) {
            return true
        }

        if (!isTutor && FancyShowCaseView.Builder(this)
                .showOnce(getString(R.string.openvidu_showcase_student_overview_id)).build().isShownBefore()
        ) {
            return true
        }

        return false

    }

    fun getSessionStarted(): Boolean = sessionStarted

    fun isLiveSessionFragmentShowing(): Boolean {
        // Only VISIBLE counts; INVISIBLE and GONE both return false.
        val showing = binding?.liveSessionContainer?.visibility == View.VISIBLE
        AppLogger.d("@@LiveSessionActivity", "isShowingLiveSessionFragment: ${showing}")
        return showing
    }

    fun observeStats() {
        AppLogger.d("@@LiveSessionActivity", "observeStats: ")
        // Tutors, and students in a WebRTC session, get the SDK's RTC stats; other students get
        // player stats from the ExoPlayer collector.
        if (isTutor) {
            registerRtcStatsObserver()
        } else {
            if (mLiveSessionViewModel.isWebRtcRequested() || mLiveSessionViewModel.isWebRtcActive()) {
                registerRtcStatsObserver()
            } else {
                setupPlayerEventsCollector()
            }
        }
    }

    fun registerRtcStatsObserver() {
        // Nothing is registered while there is no SDK. Each callback logs, and the tutor keeps
        // only local audio, local video and RTC stats while a student keeps only the remote ones.
        val hmsSdk = HmsManager.getHmsSdk() ?: return
        hmsSdk.addRtcStatsObserver(object : HMSStatsObserver {
            override fun onLocalAudioStats(
                audioStats: HMSLocalAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onLocalAudioStats: $audioStats")
                if (isTutorMode())
                    mLiveSessionViewModel.updateLocalAudioStats(audioStats)
            }

            override fun onLocalVideoStats(
                videoStats: HMSLocalVideoStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onLocalVideoStats: $videoStats")
                if (isTutorMode())
                    mLiveSessionViewModel.updateLocalVideoStats(videoStats)
            }

            override fun onRTCStats(rtcStats: HMSRTCStatsReport) {
                AppLogger.d("@@LiveSessionActivity", "onRTCStats: $rtcStats")
                if (isTutorMode())
                    mLiveSessionViewModel.updateRtcStats(rtcStats)

            }

            override fun onRemoteAudioStats(
                audioStats: HMSRemoteAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onRemoteAudioStats: $audioStats")
                if (!isTutorMode())
                    mLiveSessionViewModel.updateRemoteAudioStats(audioStats)
            }

            override fun onRemoteVideoStats(
                videoStats: HMSRemoteVideoStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onRemoteVideoStats: $videoStats")
                if (!isTutorMode())
                    mLiveSessionViewModel.updateRemoteVideoStats(videoStats)
            }
        })
    }

    fun setLocalVideoVisible(visible: Boolean) {
        // The indicator is the off marker, so it is hidden while video is visible and shown while
        // it is not.
        if (visible) {
            binding?.localVideoIndicator?.let { ViewUtils.hide(it) }
            updateControlsVisibility()
        } else {
            binding?.localVideoIndicator?.let { ViewUtils.show(it) }
        }
    }

    fun handlePeerJoined(newState: Int, peer: HMSPeer) {
        // A peer that joins again with the same customer user id is matched against the existing
        // entries; each match is handed to ChatCountManager.addEvent, and an accepted hand raise
        // on the old entry is cleared.
        ChatCountManager.getInstance().getParticipants().forEach {
            AppLogger.d(
                "@@LiveSessionActivity",
                "onPeerUpdate: PEER_JOINED: connid: ${it.connectionID}; cid: ${peer.customerUserID}; pid: ${peer.peerID}"
            )
            if (it.hmsUniqueID == peer.customerUserID) {
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: ${it.name}; pid: ${it.hmsPeer?.peerID}"
                )
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: connID: ${it.connectionID}; huid: ${it.hmsUniqueID}; uid: ${it.uniqueID}"
                )

                ChatCountManager.getInstance().addEvent(
                    Events(
                        it.connectionID.toString(),
                        it.uniqueID.toString(),
                        "",
                        0,
                        false,
                        newState,
                        it.name.toString(),
                        ""
                    )
                )
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "participantJoinedSession: metaData: ${peer.metadata}: previous meta:${it.studentMetaData}"
                )

                if (it.studentMetaData?.handraiseStatus == HandRaiseState.HR_ACC.name) mLiveSessionViewModel.setHandRaiseAccepted(
                    false
                )
            }
        }


        // The new peer is then added, marked tutor only for the role name "tutor" and with its
        // customer id used as both unique ids.
        ChatCountManager.getInstance().addParticipant(
            JoinSession(
                peer.peerID,
                peer.hmsRole.name == "tutor",
                (peer.customerUserID).toString(),
                peer.name,
                "",
                "",
                "",
                peer.customerUserID.toString()
            ),
            peer
        )
    }

    fun isConnectivitySnackbarShowing(): Boolean {
        // courseName holds the text of the snackbar that showSnackbar last made, and the dismiss
        // callback clears it, so these checks match the message on screen.
        if (snackbar?.isShown == true &&
            courseName == getString(R.string.waiting_for_video)
        ) return true
        if (snackbar?.isShown == true &&
            courseName == getString(R.string.no_internet_error)
        ) return true
        if (snackbar?.isShown == true &&
            courseName == getString(R.string.tutor_facing_connectivity_issues)
        ) return true

        return false
    }

    fun toggleAspectRatio() {
        AppLogger.d("@@LiveSessionActivity", "onAspectRatioChangeCalled: ")
        // WebRTC toggles the renderer's scaling; otherwise the player moves from mode 1 (fixed
        // width) to 0 (fit) and from any other mode, fill included, to 1.
        if (mLiveSessionViewModel.isWebRtcActive()) toggleWebRtcAspectRatio() else {
            // Switches the player between resize modes 1 and 0
            if (binding?.playerView?.resizeMode == 1) {
                binding?.playerView?.resizeMode = 0
            } else {
                binding?.playerView?.resizeMode = 1
            }
        }
    }

    fun setMicIndicatorVisible(visible: Boolean) {
        // The indicator is the muted marker, so it is hidden while the mic is on.
        if (visible) {
            binding?.micIndicator?.let { ViewUtils.hide(it) }
        } else {
            binding?.micIndicator?.let { ViewUtils.show(it) }
        }
    }

    /**
     * With a target, the showcase is anchored to it and uses the focus shape. Without one, the
     * shape is ignored. Nothing is queued while messageQueue is null.
     */
    fun showFancyShowcase(
        target: View?,
        showOnceId: String,
        inflateListener: OnViewInflateListener,
        dismissListener: DismissListener,
        focusShape: FocusShape = FocusShape.CIRCLE
    ) {

        // Both branches use the same template, background and close-on-touch; only the anchored
        // one sets the focus target, shape and fitSystemWindows(true).
        if (target != null) {
            messageQueue?.add(
                FancyShowCaseView.Builder(this).customView(R.layout.fancyshowcase_template, inflateListener)
                    .focusOn(target)
                    .showOnce(showOnceId)
                    .focusShape(focusShape)
                    .closeOnTouch(true)
                    .fitSystemWindows(true)
                    .dismissListener(dismissListener)
                    .disableFocusAnimation()
                    .backgroundColor(resources.getColor(R.color.colorPrimary)).roundRectRadius(5)
                    .enableTouchOnFocusedView(false).build()
            )
        } else {
            messageQueue?.add(
                FancyShowCaseView.Builder(this).customView(R.layout.fancyshowcase_template, inflateListener)
                    .showOnce(showOnceId)
                    .closeOnTouch(true)
                    .fitSystemWindows(false)
                    .dismissListener(dismissListener)
                    .disableFocusAnimation()
                    .backgroundColor(resources.getColor(R.color.colorPrimary)).roundRectRadius(5)
                    .enableTouchOnFocusedView(false).build()
            )
        }

    }

    fun isTutorMode(): Boolean = isTutor

    fun handleMetaDataFailure() {
        AppLogger.d("@@LiveSessionActivity", "onHmsSessionMetaDataFailure: ")
    }

    fun setParticipantsViews() {
        AppLogger.d("@@LiveSessionActivity", "setParticipantsViews: ")
        // Runs on the UI thread; the activity argument is not read and the count comes from
        // ChatCountManager's participant list.
        runOnUiThread {
            updateParticipantsViews(this)
        }
    }

    fun applyMetaDataValues(values: HMSMetaDataValues) {
        // A mic value writes the status from the cam value with the mic shown on; a cam value
        // writes it again, so with both present the second line is the one left showing.
        if (values.mic != null) {
            setStatusText(buildStatusText(values.cam, true))
        }

        values.cam?.let { cam ->
            setStatusText(buildStatusText(cam, true))
            setAvatarVisible(!cam)
        }
    }

    fun getUserName(): String {
        return userName
    }

    fun joinHmsSession() {
        AppLogger.d("@@LiveSessionActivity","call: joinHMSSession: isTutor: $isTutor")
        mLiveSessionViewModel.initJoinSession()
        // API version 1 uses the V3 response; every call adds a new observer for the chosen
        // response before the join request goes out.
        if(dataManager.getJoinSessionApiVersion()==1)
        {
            mLiveSessionViewModel.getJoinSessionV3Response()
                .observe(this@LiveSessionActivity, Observer {
                    onJoinResponseV3(it)
                })
        }else{

            mLiveSessionViewModel.getJoinSessionResponse()
                .observe(this@LiveSessionActivity, Observer {
                    onJoinResponse(it)
                })
        }

        mLiveSessionViewModel.joinSession(paramList)
    }

    private var entityType: String? = null

    fun handleMetaDataUpdate(data: HMSMetaDataValues) {
        // The block toast appears once per change, because the change flag is cleared afterwards;
        // the user's name fills the string's placeholder.
        if (mLiveSessionViewModel.isBlockStatusChanged()) {
            val message = getString(
                if (mLiveSessionViewModel.isBlocked()) {
                    R.string.blocked_from_the_live_session
                } else {
                    R.string.unblocked_from_the_live_session
                }
            )
            showCustomToastMessage(
                message = String.format(message, mLiveSessionViewModel.getStudentName()),
                drawable = if (mLiveSessionViewModel.isBlocked()) {
                    R.drawable.ic_new_blocked_user
                } else {
                    R.drawable.ic_new_unblocked_user
                }
            )
            mLiveSessionViewModel.setBlockStatusChanged(false)
        }
        // action type 0: message pinned, 1: user blocked
        when (mLiveSessionViewModel.getActionType()) {
            1 -> {
                if (mLiveSessionViewModel.isBlocked()) {
                    showCustomToastMessage(getString(R.string.user_blocked_successfully), null)
                }
            }
            0 -> {
                showCustomToastMessage(getString(R.string.message_pinned_successfully), null)
            }
        }
        // The view model is updated at once; the views follow on the UI thread.
        mLiveSessionViewModel.updateMetaData(data)
        runOnUiThread { applyMetaDataValues(data) }
    }

    fun updateCameraOption(isEnabled: Boolean) {
        // Switching runs only while isCamMuted is false; the switch result goes to
        // CameraSwitchCallback, and onResumeFlow resets isCamMuted.
        if (!isCamMuted) {
            CoroutineScope(Dispatchers.Main).launch {
                HmsManager.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(CameraSwitchCallback(this@LiveSessionActivity, isEnabled))
                onResumeFlow(this@LiveSessionActivity)
            }
        }
    }

    fun buildDashMediaSource(uri: Uri): DashMediaSource {
        AppLogger.d("@@LiveSessionActivity", msg = "buildDashMediaSource: ")
        return DashMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.Builder().setUri(uri).setLiveTargetOffsetMs(0).build())
    }

    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        AppLogger.d("@@LiveSessionActivity", msg = "buildHLSMediaSource: ")
        return HlsMediaSource
            .Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    fun getLayoutMode(): Int {
        // 0 for a tutor and 1 for a student; performCleanUp reports it and endCall uses it to
        // choose the chat leave.
        return defaultRole
    }

    fun loadPollResults(result: PollResultDataHMS) {
        // The list is rebuilt from each result; a result with no options leaves it empty, and
        // applyPollResults then fills zero entries.
        if (pollResults.size > 0) {
            pollResults.clear()
        }
        result.options?.forEach { options ->
            pollResults.add(
                PollResultData(
                    options.index,
                    options.percent,
                    options.selection
                )
            )
        }

        applyPollResults(pollResults)
    }

    fun syncSessionState() {
        // The chat list update is sent only when the existing-session value is "1" and the view
        // model has not joined yet.
        if (sessionToken == "1") {
            if (!mLiveSessionViewModel.isSessionJoined()) {
                val count = ChatCountManager.getInstance().chatMessages.size
                ChatCountManager.getInstance().eventBus.send(ChatListUpdate(0, count))
            }
        }
    }

    fun adjustExoViewAspectRatio(
        width: Int,
        height: Int
    ) {
        // The width and height arguments are not read. After 100 ms, and only while the session is
        // live, the container height is set to 0.56 of its width: 1080 px wide gives 604 px, about
        // 16:9.
        postDelayedIfAlive({
            AppLogger.d("@@LiveSessionActivity", msg = "handleExoViewAspectRatio: ")
            if (mLiveSessionViewModel.isSessionLive()) {
                val exoViewWidth = binding?.videoContainer?.width
                AppLogger.d(
                    "@@LiveSessionActivity",
                    msg = "handleExoViewAspectRatio: currentWidth: $exoViewWidth",
                )
                exoViewWidth?.let { currentWidth ->
                    AppLogger.d(
                        "@@LiveSessionActivity",
                        msg = "handleExoViewAspectRatio: setting ht to: ${(currentWidth * 0.56).toInt()}",
                    )
                    binding?.videoContainer?.apply {
                        val params = layoutParams as ConstraintLayout.LayoutParams
                        params.height = (currentWidth * 0.56).toInt()
                        layoutParams = params
                    }
                }
            }
        }, 100L)
    }

    fun handleJoinResponse(response: JoinHMSSessionResponseModel) {

        // Tutors get the joining status and a start-session call on a posted action; the HLS URL,
        // token and room settings are then copied into the view model.
        hlsUrl = response.data.hlsUrl
        AppLogger.d("@@LiveSessionActivity", msg = "joinHMSSession: response received: url: $hlsUrl")
        if (isTutor) {
            postDelayedIfAlive({
                showProgressDialog(getString(R.string.joining_the_live_session))
                callStartSession(this@LiveSessionActivity)

            }, 0L)
        }
        AppLogger.d("@@LiveSessionActivity", msg = "joinHMSSession: response received: url: $hlsUrl")

        AppLogger.d("@@LiveSessionActivity", msg = "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(response.data.streamKey)
        mLiveSessionViewModel.setToken(response.data.token)
        mLiveSessionViewModel.setMeetingUrl(response.data.meetingUrl)
        mLiveSessionViewModel.setRejoinDelay(response.data.rejoinDelay)
        entityType = response.data.entityType
        if (response.data.screenMirroring) {
            mLiveSessionViewModel.setScreenMirroring(1)
        }
        mLiveSessionViewModel.setEchoCancellation(response.data.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(response.data.doubleStudentCount)
        setDefaultParticipantCountForTutor()
        mLiveSessionViewModel.setHideStudentCount(response.data.hideStudentCount)

        val settings = response.data
        setTopTextVisible(response.data.hideStudentCount)

            // A hybrid session forces zero lag and hand raise off. Otherwise the server values are
            // used, and hand raise is also allowed and enabled only when the existing-session
            // value is "0".
            val isHybridSession = settings.hybridSession
            mLiveSessionViewModel.setHybridSession(isHybridSession)
            if (isHybridSession) {
                mLiveSessionViewModel.setZeroLag(false)
                mLiveSessionViewModel.setAllowHandraise(false)
            } else {
                mLiveSessionViewModel.setZeroLag(settings.zeroLag)
                val allowHandRaise = settings.allowHandraise
                mLiveSessionViewModel.setAllowHandraise(allowHandRaise)
                if (sessionToken == "0") {
                    mLiveSessionViewModel.setHandRaiseAllowed(allowHandRaise)
                    mLiveSessionViewModel.setHandRaiseEnabled(allowHandRaise)
                }
            }



        // An already joined session starts the SDK for tutors and plays the stream for students,
        // and pushes the chat state; otherwise the SDK starts for both roles.
        if (mLiveSessionViewModel.isSessionJoined()) {
            if (isTutor) {
                initHmsSdk(response.data.token)
            } else {
                hlsUrl?.let {
                    startPlayback(it)
                }
            }

            ChatCountManager.getInstance()
                .updateChatState(isHandRaised, audioOn)
        } else {
            initHmsSdk(response.data.token)
        }

        mLiveSessionViewModel.setJoinInProgress(false)
        updateLeaveButtonText()
        resetHandRaiseIcon()
        // The stored session metadata is restored last, once per view model.
        restoreSession(sessionData = response.data.metadata)

    }

    fun applyPollResults(result: ArrayList<PollResultData>) {
        // With no results yet, one zero entry per option is added, indexed by position as a
        // string, so the options still show 0%.
        if (result.size == 0) {
            createdPollData?.optionList?.let {
                it.forEachIndexed { index, i ->
                    result.add(PollResultData(index.toString(), 0f, 0))
                }
            }
        }

        // Options are labelled "A.", "B." in list order, and each takes the percent and count of
        // the result with the same index. Example: three options with results only for index "1"
        // give A. 0%, B. with its result, C. 0%.
        var nextOptionId = 'A'.code
        createdPollData?.optionList?.let { optionList ->
            optionList.forEach { optionData ->
                optionData.name = "${nextOptionId.toChar()}."
                result.find { it.index == optionData.index }?.let { pollData ->
                    optionData.percent = pollData.percent
                    optionData.selection = pollData.selection
                }
                nextOptionId++
            }
            pollViewModel.setPollLoading(false)
            mLiveSessionViewModel.updatePollResults(createdPollData)
            Log.i("@@LiveSessionActivity", "setPollResult: Poll Result Data ==> $createdPollData")
        }
        // Set even when there is no poll to update.
        isWaitingForRoom = true
    }

    fun updateHandRaiseIcon(state: HandRaiseState?) {
        when (state) {
            HandRaiseState.HR_ACC -> {
                binding?.handRaiseIcon?.apply {
                    setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_new_hand_raise_cancel,
                            theme
                        )
                    )
                }
            }

            HandRaiseState.HR_REQ -> {
                binding?.handRaiseIcon?.apply {
                    Glide.with(this@LiveSessionActivity)
                        .load(R.drawable.ic_new_hand_raise_student).into(this)
                }
            }

            else -> {
                // Any other state, null included, clears the raised flag when no raise is active
                // and shows the plain hand icon.
                if (!isHandRaiseActive()) {
                    mLiveSessionViewModel.setHandRaised(false)
                    refreshHandRaiseControls()
                }
                binding?.handRaiseIcon?.apply {
                    setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_new_hand_raise,
                            theme
                        )
                    )
                }
            }
        }

    }

    fun openEndSession() {
        // PARAM_LIST is passed as its text, which is "null" when the extra is missing.
        val titleText: String = binding?.controls?.titleText?.text.toString()
        val courseDetails = mLiveSessionViewModel.getCourseDetails()
        val packageName = courseDetails?.details?.name ?: ""
        val packageDescription = courseDetails?.details?.description ?: ""
        val packageImage = courseDetails?.details?.imageUrl ?: ""
        startActivity(
            EndSessionActivity.buildIntent(
                this,
                roomTitle,
                isTutor,
                sessionType,
                canGoBack,
                titleText,
                classId,
                callerName ?: "",
                agoraFlag,
                intent.getStringExtra("PARAM_LIST").toString(),
                hmsRoomId,
                entityType,
                dataManager.getUserId(),
                mLiveSessionViewModel.getIsRecordingEnabled(),
                packageName,
                packageDescription,
                packageImage,
                mLiveSessionViewModel.getSessionRole()
            )
        )
    }

    fun updateSpeakerIcon(speakerStateForLive: Int) {
        // 0 shows the speaker-off icon and any other value the on icon; the seek bar never passes
        // 0, so volume changes always show it on.
        if (speakerStateForLive == 0) binding?.controls?.speakerIcon?.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_new_speaker_off
            )
        ) else
            binding?.controls?.speakerIcon?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_new_speaker_on
                )
            )
    }

     fun joinHmsSession(response: JoinHmsSessionResponseV3) {
       // The V3 counterpart of handleJoinResponse: the same settings come from the response's hms
       // block, the watermark flag becomes 1 or 0, and the entity name is shown on the controls.
       // It does not restore session metadata.
       hlsUrl = response.data.hms.hlsUrl
       AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")

       // Shows the joining message to tutors and puts the entity name on the controls
       postDelayedIfAlive({
         if (isTutorMode()) {
           setStatusText(getString(R.string.joining_the_live_session))
           callStartSession(this@LiveSessionActivity)
         }
         binding?.controls?.entityNameText?.text = response.data.entityName
       }, 0)

       AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
       AppLogger.d("@@LiveSessionActivity", "joinHMSSession: token received")
       mLiveSessionViewModel.setStreamKey(response.data.hms.streamKey)
       mLiveSessionViewModel.setToken(response.data.hms.token)
       mLiveSessionViewModel.setMeetingUrl(response.data.hms.meetingUrl ?: "")
       mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay)
       mLiveSessionViewModel.setWatermarkAnimation(if (response.data.liveWatermark.isTextAnimationEnabled) 1 else 0)
       mLiveSessionViewModel.setEntityName(response.data.entityName)
       entityType = response.data.entityType
       if (response.data.hms.screenMirroring) mLiveSessionViewModel.setScreenMirroring(1)
       mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
       mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)
       setDefaultParticipantCountForTutor()
       mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
       setTopTextVisible(response.data.hms.hideStudentCount)
       val hybridSession = response.data.hms.hybridSession
       mLiveSessionViewModel.setHybridSession(hybridSession)
       if (hybridSession) {
         mLiveSessionViewModel.setZeroLag(false)
         mLiveSessionViewModel.setAllowHandraise(false)
       } else {
         mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
         val allowHandraise = response.data.hms.allowHandraise
         mLiveSessionViewModel.setAllowHandraise(allowHandraise)
         if (sessionToken == "0") {
           mLiveSessionViewModel.setHandraiseEnabled(allowHandraise)
           mLiveSessionViewModel.setHandraiseVisible(allowHandraise)
         }
       }
       // In the student view only tutors start the SDK; outside it the SDK starts for both roles.
       if (mLiveSessionViewModel.isStudentView()) {
         if (isTutor) {
           initHmsSdk(response.data.hms.token)
         }
       } else {
         initHmsSdk(response.data.hms.token)
       }

       mLiveSessionViewModel.setJoinPending(false)
       updateLeaveButtonText()
       resetHandRaiseIcon()
     }

     fun setPollResultOnRejoin() {
         AppLogger.d("@@LiveSessionActivity", "setPollResultOnReJoin: called")
         // The first peer whose role is "tutor" in any letter case supplies the stored poll;
         // without that peer or metadata nothing happens.
         val peer = HmsManager.getHmsSdk()?.peers?.filter { it.hmsRole.name.equals("tutor", true) }?.getOrNull(0)
         AppLogger.d("@@LiveSessionActivity", "Peer Name: ${peer?.name} || Peer Role: ${peer?.hmsRole?.name} || metaData: ${peer?.metadata}")
         val metaData = peer?.metadata
         if (metaData == null || metaData.isEmpty()) return
         val gson = Gson()
         try {
             val hmsMetaData = gson.fromJson(metaData, HMSMetaData::class.java)
             setPollData(hmsMetaData.poll, false)
             // Results are loaded only when no host is present, as setPollData also ignores polls
             // while one is.
             hmsMetaData.pollResults?.takeIf { !isHostPresent }?.let {
                 loadPollResults(it)
             }
         } catch (e: Exception) {
             AppLogger.e("@@LiveSessionActivity", "setPollResultOnReJoin: ERROR: ${e.message}")
         }
     }

     fun withdrawHandraise() {
         val metaData = getStudentMetaData()
         // Only an accepted or pending raise has a withdraw state; any other status leaves the
         // state as it is.
         val newHRState = when(metaData?.handraiseStatus) {
             HandRaiseState.HR_ACC.name -> HandRaiseState.HR_REQ_ACC_WITHDRAW
             HandRaiseState.HR_REQ.name -> HandRaiseState.HR_REQ_WITHDRAW
             else -> null
         }

         newHRState?.let {
             mLiveSessionViewModel.setHandRaiseState(it)
             mLiveSessionViewModel.setHandRaisePending(false)
         }
     }

     fun callStartSession() {
       AppLogger.d("@@LiveSessionActivity", "callStartSession: ")
       // Every call adds another observer on the session result. User type 1 starts by entity
       // name; others start by class id with the session value and the flag.
       mLiveSessionViewModel.sessionResult.observe(this) { session -> onSessionSuccess(session) }
       if (dataManager.getUserType() == 1) {
         mLiveSessionViewModel.setStartRequest(CallStartRequest(paramList.entityName, classId))
       } else {
         mLiveSessionViewModel.startSession(classId, sessionToken, agoraFlag)
       }
     }

     fun handleOrientationChanges(isPortraitRequested: Boolean) {
       AppLogger.d("@@LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
       // Portrait puts the video in the top 40% of the container with the chat below it and the
       // second view under the chat; landscape hides the chat and fills the left side up to the
       // bottom spacer with 13 dp margins, the second view taking 40% of the width on the right.
       if (isPortraitRequested) {
         requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
         binding?.chatLayout?.description1?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
         binding?.chatLayout?.description2?.setBackgroundResource(0)
          if(mLiveSessionViewModel.isStudentView()){
              binding?.chatLayout?.description2?.hide()
          }
         binding?.topBar?.hide()
         binding?.portraitVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.startToStart = binding?.videoContainer?.id!!
           layoutParams.topToTop = binding?.videoContainer?.id!!
           layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
           layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET
           layoutParams.height = 0
           layoutParams.width = -1
           layoutParams.matchConstraintPercentHeight = 0.4f
           layoutParams.marginStart = 0
           layoutParams.marginEnd = 0
           layoutParams.topMargin = 0
           layoutParams.bottomMargin = 0
           this.layoutParams = layoutParams
         }
         binding?.chatLayout?.root?.visibility = View.VISIBLE
         binding?.landscapeVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.bottomToBottom = binding?.videoContainer?.id!!
           layoutParams.endToEnd = binding?.videoContainer?.id!!
           layoutParams.startToStart = binding?.videoContainer?.id!!
           layoutParams.topToBottom = binding?.chatLayout?.root?.id!!
           layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
           layoutParams.height = 0
           layoutParams.width = -1
           this.layoutParams = layoutParams
         }
         setVideoRoundCorners(false)
         binding?.controls?.orientationIcon?.hide()
       } else {
         hideKeyboard()
         requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
         binding?.chatLayout?.root?.visibility = View.GONE
         val layoutMargin = 13f.dpToPx(this).toInt()
         binding?.topBar?.show()
         binding?.portraitVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.startToStart = binding?.videoContainer?.id!!
           layoutParams.topToTop = binding?.videoContainer?.id!!
           layoutParams.bottomToBottom = binding?.videoContainer?.id!!
           layoutParams.endToStart = binding?.bottomSpacer?.id!!
           layoutParams.height = -1
           layoutParams.width = 0
           layoutParams.marginStart = layoutMargin
           layoutParams.marginEnd = layoutMargin
           layoutParams.topMargin = layoutMargin
           layoutParams.bottomMargin = layoutMargin
           this.layoutParams = layoutParams
         }
         binding?.landscapeVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.bottomToBottom = binding?.videoContainer?.id!!
           layoutParams.endToEnd = binding?.videoContainer?.id!!
           layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
           layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
           layoutParams.topToTop = binding?.videoContainer?.id!!
           layoutParams.height = 0
           layoutParams.matchConstraintPercentWidth = 0.4f
           layoutParams.width = 0
           this.layoutParams = layoutParams
         }
         setVideoRoundCorners(true)
         binding?.controls?.orientationIcon?.show()
       }
       // After the layout change the container height is recomputed and the live indicator
       // refreshed.
       adjustExoViewAspectRatio(0, 0)
       refreshVideoView()
     }

     fun handlePollOptionSelected(data: OptionData) {
         // Answers after the poll time is over only get the time-over toast.
         if(!mLiveSessionViewModel.isPollTimeOver()) {
             createdPollData?.let { submitPollAnswer(it, data) }
         } else {
             showToast(R.string.time_over_poll)
         }
     }

    fun setOrientationLocked(locked: Boolean) {
        isMicMuted = locked
    }

    private var shouldRunPendingTask = false
    var bottomControlsLayout: LinearLayout? = null

    // Toggles the microphone after a short delay and updates the mic icon and message.
    fun toggleMicrophone() {
        // The 300 ms countdown delays the toggle, and its ticks do nothing. The new state is
        // computed when it finishes: students mute their own audio track, while tutors go through
        // the view model and HmsManager.
        if (mLiveSessionViewModel.canToggleMic()) {
            object : CountDownTimer(300L, 150L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    val newIsMuted = !isMuted

                    if (newIsMuted) {
                        // Mute action
                        if (!isTutorMode()) {
                            setLocalMicMuted(true)
                        } else {
                            mLiveSessionViewModel.setMicEnabled(false)
                            HmsManager.setMicEnabled(false)
                        }
                        binding?.layoutMicControls?.ivMic?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                /* res = */ resources,
                                /* id = */ R.drawable.ic_new_mic_off,
                                /* theme = */ theme
                            )
                        )

                        showCustomToastMessage(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
                    } else {
                        // Unmute action
                        if (!isTutorMode()) {
                            setLocalMicMuted(false)
                        } else {
                            mLiveSessionViewModel.setMicEnabled(true)
                            HmsManager.setMicEnabled(true)
                        }
                        binding?.layoutMicControls?.ivMic?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                /* res = */ resources,
                                /* id = */ R.drawable.ic_new_mic,
                                /* theme = */ theme
                            )
                        )
                        showCustomToastMessage(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
                    }

                    isMuted = newIsMuted

                    // The final state is reported to the view model, and synced on when the view
                    // model asks for it.
                    mLiveSessionViewModel.updateMicMuted(isMuted)

                    if (mLiveSessionViewModel.shouldSyncMicState()) {
                        mLiveSessionViewModel.syncMicState(isMuted)
                    }
                }
            }.start()
        }
    }

    fun restoreSession(sessionData: MetaDataStateFromDB?) {
        // Restoring happens once; after a restore, later join responses skip it.
        if(mLiveSessionViewModel.isSessionStateRestored()) return

        if (sessionData?.session != null) {
            mLiveSessionViewModel.setSessionStateRestored(true)

            mLiveSessionViewModel.setSession(sessionData.session)

            sessionData.peer?.pcSession?.let {
                mLiveSessionViewModel.setPcSession(it)
            }

        } else {
            // Without stored session data the flag is set to false, so the next join response
            // tries again.
            mLiveSessionViewModel.setSessionStateRestored(false)
        }
    }

    fun handlePublishStarted(streamId: String) {
        AppLogger.d("@@LiveSessionActivity", "onPublishStarted: ")
        // On the first publish the local user is added at the head of the participant list as a
        // student entry with no image, and the list and events are refreshed; later publishes only
        // log the stream id.
        if (!mLiveSessionViewModel.isParticipantAdded()) {
            AppLogger.d("@@LiveSessionActivity", "onPublishStarted: creating participant")
            val mPeer = RoomParticipants(
                userName,
                ChatCountManager.getInstance().getDisplayName(),
                android.R.drawable.sym_contact_card,
                false,
                false,
                MessageType.REJECTED.ordinal,
                defaultRole,
                dataManager.getUserId().toString(),
                "",
                false,
                null,
                null
            )
            ChatCountManager.getInstance().getParticipants().add(0, mPeer)
            ChatCountManager.getInstance().getParticipants().size
            ChatCountManager.getInstance().refreshParticipants()
            ChatCountManager.getInstance().getEventBus().send(
                ParticipantsUpdatedEvent()
            )
            syncSessionState()
        } else {
            runOnUiThread { logPublishStarted(streamId) }
        }

        CoroutineScope(Dispatchers.Main).launch {
            // A pending task runs first and rejoins the room.
            if (shouldRunPendingTask) {
                runPendingTask()
            } else if (dataManager.getSessionOwnerId() == "$classId") {
                if (!mLiveSessionViewModel.isStreamActive()) {
                    delay(timeMillis = bufferTimeoutMs)
                }
            }
        }
    }

    fun setupSeekBar() {
        AppLogger.d("@@LiveSessionActivity", "setSeekBar: ")

        // The volume runs from 0 to 10 and starts from the view model's stored value.
        binding?.layoutVolume?.seekBar?.max = 10
        binding?.layoutVolume?.seekBar?.progress = mLiveSessionViewModel.getVolume().toInt()

        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                AppLogger.d("@@LiveSessionActivity", "seek value: $progress")
                // 0 is not allowed: the bar is pushed back to 1 and the volume set to 1.0.
                // Example: progress 7 sets 7.0 on the remote audio track and shows the speaker-on
                // icon.
                if(progress == 0) {
                    binding?.layoutVolume?.seekBar?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else {
                    mLiveSessionViewModel.setVolume(progress.toDouble())
                }
                val audioTrack = mLiveSessionViewModel.getAudioTrack() as? HMSRemoteAudioTrack
                audioTrack?.setVolume(mLiveSessionViewModel.getVolume())

                onVideoStateChanged(mLiveSessionViewModel.getVolume().toInt())

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    // Stores the player state so that playback can be resumed later.
    fun savePlayerState() {
        if (::simpleExoplayer.isInitialized) {
            wasPlayWhenReady = simpleExoplayer.playWhenReady
            savedWindowIndex = simpleExoplayer.currentWindowIndex
            // A negative content position is saved as 0.
            savedPosition = 0.coerceAtLeast(simpleExoplayer.contentPosition.toInt()).toLong()
        }
    }

    fun setAvatarVisible(isVisible: Boolean) {
        // The avatar shows the user's own image while the camera is off.
        if (isVisible) {
            binding?.layoutAvatar?.root?.let { it.show() }
            binding?.layoutAvatar?.ivAvatar?.let {
                Glide.with(this)
                    .load(dataManager.getUserImageUrl())
                    .into(it)
            }
        } else {
            binding?.layoutAvatar?.root?.let { it.hide() }
        }
    }

    fun updateStudentRaiseHandStatus(newMessage: String?) {
        AppLogger.d("@@LiveSessionActivity", "updateStudentRaiseHandStatus: ")
        // The tutor's metadata decides: disabled turns hand raise off with a toast, enabled turns
        // it on with the state reset, and other values do nothing. Null or malformed metadata ends
        // in the catch and is only logged.
        try {
            val updatedMsg =
                Gson().fromJson(newMessage, HMSMetaData::class.java).isHandraiseEnable
            if (updatedMsg == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                val message = getString(R.string.tutor_has_disabled_handraise)
                showCustomToastMessage(
                    message,
                    R.drawable.ic_new_hand_raise_message
                )
                updateHandRaiseIcon()
            } else if (updatedMsg == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }
        } catch (jsonSyntaxException: Exception) {
            AppLogger.d("@@LiveSessionActivity", "updateStudentRaiseHandStatus: ERROR: ${jsonSyntaxException.message}")
        }
    }

    fun resetHandRaiseIcon() {
        postDelayedIfAlive(
            {
                // Only for a student with hand raise enabled, no active raise and the side panel
                // visible: the icon resets and the disabled hand image is set.
                if (!isTutorMode() && mLiveSessionViewModel.isHandRaiseEnabled() && !mLiveSessionViewModel.isHandRaiseActive()) {
                    if (binding?.layoutSidePanel?.isVisible == true) {
                        updateHandRaiseIcon()
                        binding?.ivHandRaise?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_hand_raised_disabled,
                                theme
                            )
                        )
                    }
                }
            }, 0L
        )
    }

    fun adjustSideMargins() {
        // Both casts need the views and their ConstraintLayout parameters; the tour's first button
        // and the controls are each moved 180 dp in from their side.
        val layoutParams = cta1Layout?.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.leftMargin = 180f.dpToPx(this).roundToInt()
        cta1Layout?.layoutParams = layoutParams
        val layoutParams1 = bottomControlsLayout?.layoutParams as ConstraintLayout.LayoutParams
        layoutParams1.startToStart = ConstraintLayout.LayoutParams.UNSET
        layoutParams1.rightMargin = 180f.dpToPx(this).roundToInt()
        bottomControlsLayout?.layoutParams = layoutParams1

    }

    fun refreshPanelVisibility() {
        // The side menu is closed first; the corners stay rounded unless both the overlay and the
        // side panel are gone.
        resetPanels()
        if (binding?.frameOverlay?.isGone == true) {
            if (binding?.layoutSidePanel?.isGone == true) {
                setVideoRoundCorners(false)
            } else setVideoRoundCorners(true)
        }else setVideoRoundCorners(true)
    }

    fun updateHandRaiseIcon(isHandRaised: Boolean = false) {
        // True always hides the icon; false hides it too, unless a raise is pending or accepted
        // and the side panel is visible, in which case it is left alone.
        if (isHandRaised) {
            binding?.ivHandRaise?.hide()
        } else {
            if(mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ || mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC) {
                if(binding?.layoutSidePanel?.isGone == true){
                    binding?.ivHandRaise?.hide()
                }
            } else binding?.ivHandRaise?.hide()
        }
    }

    private var isActivityInBackground = false
    private var isSessionJoined = false

    fun rejoinRoom() {
        AppLogger.d("@@LiveSessionActivity", "onRejoined: audio $isMuted & isMute ${HmsManager.getHmsSdk()?.localPeer?.audioTrack?.isMute}")
        // The media state is synced, a no-internet snackbar is dismissed, and the stored mute
        // states are put back on the local tracks.
        loadConfigData()
        if (snackbar?.isShown == true && courseName == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }
        HmsManager.getHmsSdk()?.localPeer?.audioTrack?.setMute(isMuted)
        HmsManager.getHmsSdk()?.localPeer?.videoTrack?.setMute(isVideoMuted)
        // Each rejoin flips HmsManager's mic flag.
        HmsManager.isMicMuted = !HmsManager.isMicMuted
    }

    fun onTimerTick(
        timeLeftInSeconds: Long,
    ) {
        // The cases are seconds left. With endTimeMillis 3600, the timer shows at 3595 (only while
        // viewMode is 1); at 300 it hides with a 5 s warning, at 295 it shows again, and at 0 the
        // session ends. when takes the first match, so if endTimeMillis minus 5 equals 300 the
        // warning does not run.
        val fiveMinuteLeftBeforeEnd = endTimeMillis - 5L
        when (timeLeftInSeconds) {
            fiveMinuteLeftBeforeEnd -> {
                if(viewMode != 1){
                    binding?.layout?.timerView?.visibility = View.GONE
                }else{
                    binding?.layout?.timerView?.visibility = View.VISIBLE
                }
            }
            300L -> {
                binding?.layout?.timerView?.visibility = View.GONE
                val liveClassEnd = getString(R.string.live_class_end)
                showSnackbar(
                    liveClassEnd,
                    5000,
                    MessageType.SESSION_TIMER_UPDATE.ordinal
                )
            }
            295L -> {
                if(viewMode != 1){
                    binding?.layout?.timerView?.visibility = View.GONE
                }else{
                    binding?.layout?.timerView?.visibility = View.VISIBLE
                }
            }
            0L -> {
                binding?.layout?.timerView?.visibility = View.GONE
                mLiveSessionViewModel.setSessionTimeOver(true)
                try {
                    // Bring this activity back to the front before ending the session
                    if(isActivityInBackground){
                        val intent = Intent(this, javaClass)
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(intent)
                    }
                    showTimeExceededDialog()
                    postDelayedIfAlive({
                        setVideoEnabled(this@LiveSessionActivity, true)
                        endLiveSession()
                    }, 6000L)
                } catch (e: Exception) {
                    CrashReporter.logException(e)
                }
            }

        }
    }

    fun checkInternetConnection() {
        AppLogger.d("@@LiveSessionActivity", "checkInternetConnection: ")
        // Skipped when the view model says so; a disconnected observer shows the no-internet
        // snackbar.
        if (!mLiveSessionViewModel.isInternetCheckSkipped()) {
            val connectivityObserver = mLiveSessionViewModel.getConnectivityObserver()
            if(connectivityObserver?.isConnected(this) == false) {
                showOnUiThread(getString(R.string.no_internet_error))

            }
        }
    }

    fun updateUserName(data: String?) {
        data?.let {
            mLiveSessionViewModel.setUserName(
                it
            )
        }
    }

    fun setVMData() {
        AppLogger.d("@@LiveSessionActivity", "setVMData: ")
        // The name, role, class id and title are copied to the view model; getUserName needs
        // userName to have been set first.
        mLiveSessionViewModel.setDisplayName(
            getUserName()
        )

        mLiveSessionViewModel.setRole(
            defaultRole
        )

        mLiveSessionViewModel.setClassId(
            classId.toString()
        )
        mLiveSessionViewModel.setRoomTitle(
            roomTitle
        )
    }

    fun saveTrackParameters() {
        // The parameters are saved only once the player has created the selector.
        if (this::trackSelector.isInitialized) {
            trackParameters = trackSelector.parameters
        }
    }

    fun checkPermission(){
        AppLogger.d("@@LiveSessionActivity", "checkPermission: ")
        // All granted goes straight to observing the network and starting the session; any missing
        // permission asks for all of them with request code 16.
        if(chatMessages.all { hasPermission(it)}) {
            observeInternetConnection()
            initiateSession()
        }
        else{
            requestPermissions()
        }
    }

    fun hideLiveClassStudentLoader() {
        AppLogger.d("@@LiveSessionActivity", "hideLiveClassStudentLoader: ")
        // All three loaders are hidden together.
        binding?.loaderLayout?.root?.let { ViewUtils.hide(it) }
        binding?.studentLoader?.root?.let { ViewUtils.hide(it) }
        binding?.classLoader?.root?.let { ViewUtils.hide(it) }
    }

    fun onStartSessionResponse() {
        AppLogger.d("@@LiveSessionActivity", "onStartSessionResponse: ")
        // Outside streaming mode the web views go, the joining flag is set and the status reads
        // connected; the session is then marked started and not reconnecting.
        if(!mLiveSessionViewModel.isStreamingMode()){
            binding?.webviewNotAvailable?.visibility = View.GONE
            binding?.webview?.visibility = View.GONE
            loadJoiningConfig()
            setWebSocketConnectionState(getString(R.string.connected))
            hideLiveClassStudentLoader()
        }
        mLiveSessionViewModel.setSessionStarted(true)
        mLiveSessionViewModel.setJoining(false)
        // isCameraOn is cleared just before the check, so the media state is always synced here.
        isCameraOn = false
        mLiveSessionViewModel.setReconnecting(false)

        AppLogger.d("session recording ", mLiveSessionViewModel.getRecordingStatus())
        if (!isCameraOn) mLiveSessionViewModel.syncMediaState()
        mLiveSessionViewModel.loadSessionInfo()
        AppLogger.d("@@LiveSessionActivity", "hybrid: ${mLiveSessionViewModel.isHybrid()};hideCount: ${mLiveSessionViewModel.isHideCount()}")
        AppLogger.d("@@LiveSessionActivity", "polling required: ${mLiveSessionViewModel.isHybrid() && !mLiveSessionViewModel.isHideCount()}")
        // Only a hybrid session that shows the student count polls the users.
        if (mLiveSessionViewModel.isHybrid() && !mLiveSessionViewModel.isHideCount()) {
            // Polls every 5 seconds until the lifecycle scope is cancelled
            lifecycleScope.launch {
                while (NonCancellable.isActive) {
                    mLiveSessionViewModel.fetchUsers()
                    delay(5000)
                }
            }
        }
    }

    fun setVideoRoundCorners(setRound : Boolean) {
        AppLogger.d("@@LiveSessionActivity", "setVideoRoundCorners: ")
        val frameLayout : FrameLayout = findViewById(R.id.flSnackbarParent)
        // The snackbar parent's outline clipping is what rounds the video corners.
        frameLayout.clipToOutline = setRound
    }

    fun setStatusText(status: String) {
        binding?.statusLayout?.statusText?.text = status
    }

    fun checkSecurePackages() {
        AppLogger.d("@@LiveSessionActivity", "checkSecurePackages: ")

        // The blocked list is a JSON array of package names stored under "packages"; a parse
        // failure is only logged to Crashlytics.
        val sharedPreferences: SharedPreferences = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE)
        val blockedPackagesListStr: String? = sharedPreferences.getString("packages", null)

        if (ViewUtils.isValid(blockedPackagesListStr)) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                onBlockedPackagesFetched(Gson().fromJson(blockedPackagesListStr, type))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795")
            }
        }
    }

    fun hideMicStatus() {
        AppLogger.d("@@LiveSessionActivity", "hideMicStatus: ")
        // Only for a student without a raised hand: on a posted action the mic button is hidden,
        // made unclickable and given the off icon.
        if(!isTutor){
            if (!mLiveSessionViewModel.isHandRaised()){
                AppLogger.d("@@LiveSessionActivity", "hideMicStatus: inside")
                postDelayedIfAlive({
                    binding?.layout?.micButton?.let {
                        ViewUtils.hide(it)
                        it.isClickable = false
                        it.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_mic_off,
                                theme
                            )
                        )
                    }
                }, 0L)
            }
        }
    }

    fun onClickBottomMenu(isAudienceOrPeer: Boolean) {
        // With hand raise both disabled and not allowed the tap only gets a toast.
        if (!mLiveSessionViewModel.isHandRaiseEnabled() && !mLiveSessionViewModel.isHandRaiseAllowed()) {
            showCustomToastMessage(getString(R.string.tutor_has_disabled_the_handraise), R.drawable.ic_new_hand_raise_message)
            return
        }
        // A new raise is logged, toasted, set to HR_REQ and sent; a tap while raised withdraws
        // instead.
        if (mLiveSessionViewModel.isHandRaised().not()) {
            AppLogger.d("@@LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
            AnalyticsTracker.logEvent(
                "live_class_hand_raise",
                hashMapOf<String, Any>(
                    Pair("student_id", dataManager.getUserId())
                ),
                this
            )
            showCustomToastMessage(getString(R.string.hand_raise_request_has_been_submitted), R.drawable.ic_new_hand_raise_message)
            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ)
            mLiveSessionViewModel.setHandRaiseRequested(true)
            mLiveSessionViewModel.sendHandRaiseStatus(mLiveSessionViewModel.isHandRaised())
        } else {
            lowerHand(isAudienceOrPeer)
        }

    }

    fun setViewActive() {
        AppLogger.d("@@LiveSessionActivity", "setViewActive: ")
        // The tour shows first; a joined session in streaming mode then schedules the auto-hide.
        showShowcase()
        if (isSessionJoined) {
            if(mLiveSessionViewModel.isStreamingMode()) hideVideoBottomTopViews()
        }
    }

    private var isVideoPaused = false
    private var currentPosition = -1
    private var previousPosition = -1

    fun toggleVideo() {
        if (mLiveSessionViewModel.canToggleVideo()) {
            // The same 300 ms delayed toggle as the mic: pausing disables the local video with the
            // off icon, and resuming turns it on and shows the local surface.
            val operation = object : CountDownTimer(300, 150) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    var isPaused = false
                    if (!isVideoPaused) {
                        mLiveSessionViewModel.setVideoEnabled(false)

                        HmsManager.setLocalVideoEnabled(false)

                        binding?.tvVideoStatus?.gone()
                        binding?.layoutControls?.ivVideo?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video_of, theme)
                        )

                        showCustomToastMessage(getString(R.string.video_paused), R.drawable.ic_new_video_off)
                        isPaused = true
                    } else {
                        mLiveSessionViewModel.setVideoEnabled(true)

                        HmsManager.setLocalVideoEnabled(true)

                        showLocalVideo()
                        binding?.layoutControls?.ivVideo?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme)
                        )
                        binding?.tvVideoStatus?.visibility = View.GONE
                        binding?.layoutVideoPaused?.root?.gone()

                        showCustomToastMessage(getString(R.string.video_resumed), R.drawable.ic_new_video_on)
                    }

                    isVideoPaused = isPaused
                }
            }

            operation.start()
        }
    }

    fun checkTutorMetaData(meta: String?) {
        AppLogger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        // Empty or null metadata is skipped and malformed JSON is only logged. The mic and video
        // values are sent as events; the chat events go out only when the value differs from
        // ChatCountManager's disabled flag, so repeated metadata does not send them twice.
        if (meta?.isNotEmpty() == true) {
            try {
                val hmsMetaData = Gson().fromJson(meta, HMSMetaData::class.java)

                when (hmsMetaData.micStatus) {
                    "TUTOR_MIC_MUTED" -> ChatCountManager.getInstance().getEventBus().send(MicMutedTutorEvent())
                    "TUTOR_MIC_UNMUTED" -> ChatCountManager.getInstance().getEventBus().send(ChatMessageModel())
                }

                when (hmsMetaData.videoStatus) {
                    "TUTOR_VIDEO_ENABLED" -> ChatCountManager.getInstance().getEventBus().send(TutorVideoEnabledEvent())
                    "TUTOR_VIDEO_DISABLED" -> ChatCountManager.getInstance().getEventBus().send(TutorVideoDisabledEvent())
                }

                when (hmsMetaData.chatStatus) {
                    "CHAT_ENABLED" ->
                        if (ChatCountManager.getInstance().getChatDisabledFlag().get())
                            ChatCountManager.getInstance().getEventBus().send(ChatEnabledEvent())
                    "CHAT_DISABLED" ->
                        if (!ChatCountManager.getInstance().getChatDisabledFlag().get())
                            ChatCountManager.getInstance().getEventBus().send(ChatDisabledEvent())
                }
            } catch (e: Exception) {
                AppLogger.e("@@LiveSessionActivity", "checkTutorMetaData: ERROR: ${e.message}")
            }
        }
    }

    fun hideOverlays() {
        // The bars go on the UI thread, and hideStatusBar keeps the system bars away.
        runOnUiThread {
            binding?.layoutTopBar?.gone()
            binding?.layoutBottomBar?.gone()
            hideStatusBar()
        }
    }

    fun onTapAspectRatioFullScreen() {
        AppLogger.d("@@LiveSessionActivity", "onTapAspectRatioFullScreen: ")

        // A visible full-screen container goes back to the fitted layout; otherwise the
        // full-screen layout is applied.
        if (binding?.fullScreenContainer?.isVisible == true)
            exitFullScreen()
        else enterFullScreen()
    }

    fun setVolumeControl() {
        AppLogger.d("@@LiveSessionActivity", "setVolumeControl: ")

        // The root's tag marks whether the control is open; a missing tag counts as closed, so the
        // first tap shows it.
        if (binding?.layoutVolumeControl?.root?.tag == true) {
            binding?.layoutVolumeControl?.root?.tag = false
            binding?.layoutVolumeControl?.root?.gone()
        } else {
            binding?.layoutVolumeControl?.root?.tag = true
            binding?.layoutVolumeControl?.root?.visible()
        }
    }

    fun restoreMuteState() {
        // A video muted at join shows the paused message; a muted mic is reported and toasted; the
        // view model is then told the state has been restored.
        if (isVideoMuted) {
            runOnUiThread {
                showPausedMessage(this@LiveSessionActivity)
            }
        }

        if (isMuted) {
            mLiveSessionViewModel.updateMicState(isMuted)
            runOnUiThread {
                showMicDisabledToast(this@LiveSessionActivity)
            }
        }


        mLiveSessionViewModel.notifyMediaStateRestored()
    }

    fun hideStatusBar() {
        AppLogger.d("@@LiveSessionActivity", "hideStatusBar: ")

        // The listener brings fullscreen back whenever the system bars reappear.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            scheduleHideSystemUi(this@LiveSessionActivity, visibility)
        }
    }

    fun pausePlayer() {
        AppLogger.d("@@LiveSessionActivity", "pausePlayer: ")
        if (::simpleExoplayer.isInitialized) {
            // Pauses without releasing, so playback can continue from the same place.
            simpleExoplayer.playWhenReady = false
        }
    }

    fun setWebRtcScalingType() {
        AppLogger.d("@@LiveSessionActivity", "setWebRtcScalingType: current scaling: ${mLiveSessionViewModel.getScalingType()}")

        // The surface is stretched over the video container first.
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

        // FIT becomes FILL and FILL becomes FIT; any other stored scaling is left unchanged.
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
        // The activity finishes after the SDK answers, on success or error, and the error is
        // reported. Without an SDK nothing happens and the activity stays.
        val listener = object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                reportHmsError(error, HmsErrorCode.HMS_ERR_END_ROOM)
                finish()
            }

            override fun onSuccess() {
                finish()
            }
        }
        val hmsSdk: HMSSDK? = HmsManager.getHmsSdk()
        hmsSdk?.leave(listener)
    }

    fun performCleanUp(delay: Long) {
        AppLogger.d("@@LiveSessionActivity", "performCleanUp")

        // Everything runs in one posted action, so a finishing activity skips it all, and
        // viewModelStore is cleared even when the cleanup throws. A tutor is marked ended and
        // releases stats and the camera track; a student releases the player.
        return postDelayedIfAlive(
            {
                try {
                    try {
                        if (isTutorMode()) {
                            isSessionEnded = true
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

                        val hmsSdk = HmsManager.getHmsSdk()
                        hmsSdk?.leave()
                        // setIsLeaving sets isAudioEnabled, which stops onStop and onDestroy from
                        // pausing media or leaving again.
                        setIsLeaving(true)
                        getStatusDialog()?.dismiss()
                        getExitDialog(this@LiveSessionActivity)?.dismiss()

                        // A tutor ends the room for everyone here (and finishes when that
                        // succeeds); a student leaves.
                        releaseSessionResources()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            stopMediaProjection()
                        }

                        setAudioEnabled(this@LiveSessionActivity, true)
                        mLiveSessionViewModel.setSessionRunning(false)
                        isCameraOn = false

                        if (!compositeDisposable.isDisposed) {
                            compositeDisposable.dispose()
                        }

                        mLiveSessionViewModel.setChatListening(false)
                        mLiveSessionViewModel.clearChatReference()

                        // Students finish here; tutors finish from the end-room result.
                        if (!isTutorMode()) {
                            finish()
                        }
                    } catch (e: Exception) {
                        // A failure is logged with the class id, URL and role, and the activity
                        // still finishes.
                        AppLogger.e("@@LiveSessionActivity", "cleanup_exception: $e")

                        Bundle().run {
                            putString("liveSessionID", classId.toString())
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
                    viewModelStore.clear()
                }
            },
            delay
        )
    }

    private var stateFlag: Boolean = false
    private var dialog: AlertDialog? = null

    private fun setupDependencies() {
        AppLogger.d(TAG, "setupDependencies: ")
        // Injection comes first because dataManager decides the role and the permission list
        // below.
        activityComponent.inject(this)
        isTutor = dataManager.getUserType() == AppConstants.UserRole.TUTOR.value
        defaultRole = if (isTutor) 0 else 1
        // Tutors need the camera as well. Devices that use read-storage swap the write permission
        // for read, and Android 12 and later add Bluetooth connect.
        chatMessages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (dataManager.getUserType() == AppConstants.UserRole.TUTOR.value) mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            ) else mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            )
        } else {
            if (dataManager.getUserType() == AppConstants.UserRole.TUTOR.value) mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) else mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        if (StorageHelper.shouldUseReadStoragePermission())
        {
            chatMessages.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            chatMessages.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            chatMessages.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // Every media item gets a default factory over the shared data source.
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)
    }

    fun setTopTextVisible(isToShow: Boolean) {
        if (isToShow) {
            binding?.controls?.topText?.let { ViewUtils.show(it) }
        } else {
            binding?.controls?.topText?.let { ViewUtils.hide(it) }
        }
    }

    private fun reportHmsError(error: HMSException, hmsErrorCode: HmsErrorCode) {
        // Every report carries the error type, class state, flag and, when there is a room,
        // whether HLS is running. The code is appended to both messages with no space: message
        // "timeout" with code 1000 becomes "timeout1000".
        val eventMap = hashMapOf<String, Any?>()
        eventMap["errorType"] = hmsErrorCode.name
        eventMap["classStarted"] = mLiveSessionViewModel.isClassStarted()
        eventMap["isAgora"] = agoraFlag.toString()
        HmsManager.getHmsSdk()?.let { localSDK ->
            localSDK.room?.let { hmsRoom ->
                hmsRoom.hlsStreamingState?.let {
                    eventMap["hmsStreamingState"] = it.running
                }
            }
        }
        error.localizedMessage?.let {
            eventMap["localisedMsg"] = it + error.code
        }
        eventMap["message"] = error.message + error.code
        eventMap.putAll(error.toAnalyticsProperties())
        AnalyticsTracker.logEvent("live_error", eventMap, this)
    }

    private fun endRoom() {
        // A joined screen ends fully; otherwise HLS is stopped, the playback flag cleared whether
        // that works or fails, and the manager released.
        if (hasJoined) {
            endSession()
        } else {
            HmsManager.getHmsSdk()?.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onSuccess() {
                    onHlsStreamingStopped()
                }

                override fun onError(error: HMSException) {
                    AppLogger.e(TAG, "endRoom: Error: $error")
                    onHlsStreamingStopped()
                }
            })
            HmsManager.release()
        }
    }

    private fun showShowcase() {
        // A completed tour only sets isMicMuted. Otherwise tutors get an overview, rotate, chat
        // and signal step, and students an overview, chat and signal step.
        if (!isShowcaseCompleted()) {
            val skipClickListener = View.OnClickListener { onTourSkipClick(this, it) }
            val nextClickListener = View.OnClickListener { onTourNextClick(this, it) }
            val showcaseStyle = ShowcaseStyle()
            if (isTutor) {
                showFancyShowcase(null, getString(R.string.openvidu_showcase_tutor_overview_id), object : OnViewInflateListener {
                                override fun onViewInflated(view: View) {
                                    showFancyShowcaseContent(
                                        view, getString(R.string.openvidu_showcase_tutor_overview_title),
                                        getString(R.string.openvidu_showcase_student_overview_desc1),
                                        getString(R.string.openvidu_showcase_tutor_overview_desc2), getString(R.string.skip),
                                        getString(R.string.fancyshowcase_overview_cta2), skipClickListener, nextClickListener)
                                }
                            }, showcaseStyle)
                // Without a binding the target is null, and the rotate step shows unanchored.
                showFancyShowcase(binding?.let {
                    binding?.controls?.rotateIcon
                }, getString(R.string.openvidu_showcase_tutor_rotate_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showFancyShowcaseContent(view, getString(R.string.openvidu_showcase_tutor_rotate_title),
                            getString(R.string.openvidu_showcase_tutor_rotate_desc1), getString(R.string.openvidu_showcase_tutor_rotate_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle)
                showFancyShowcase(binding?.chatIcon, getString(R.string.openvidu_showcase_tutor_chat_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showFancyShowcaseContent(view, getString(R.string.chat),
                            getString(R.string.openvidu_showcase_tutor_chat_desc1), getString(R.string.openvidu_showcase_tutor_chat_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle)
                showFancyShowcase(binding?.controls?.signalIcon, getString(R.string.openvidu_showcase_tutor_signal_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showFancyShowcaseContent(view, getString(R.string.openvidu_showcase_tutor_signal_title),
                            getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle, FocusShape.ROUNDED_RECTANGLE)
                // Room step listener; it is built but not added to the showcase queue
                val roomShowcaseListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showFancyShowcaseContent(view, getString(R.string.room),
                            getString(R.string.openvidu_showcase_tutor_room_desc1), getString(R.string.openvidu_showcase_tutor_room_desc2),
                            null, getString(R.string.finish), null, nextClickListener)
                    }
                }

            } else {
                showFancyShowcase(null, getString(R.string.openvidu_showcase_student_overview_id), object : OnViewInflateListener {
                                override fun onViewInflated(view: View) {
                                    showFancyShowcaseContent(
                                        view, getString(R.string.openvidu_showcase_tutor_overview_title),
                                        getString(R.string.openvidu_showcase_student_overview_desc1),
                                        getString(R.string.openvidu_showcase_tutor_overview_desc2), getString(R.string.skip),
                                        getString(R.string.fancyshowcase_overview_cta2), skipClickListener, nextClickListener)
                                }
                            }, showcaseStyle)
                showFancyShowcase(binding?.chatIcon, getString(R.string.openvidu_showcase_student_chat_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showFancyShowcaseContent(view, getString(R.string.chat),
                            getString(R.string.openvidu_showcase_student_chat_desc1), getString(R.string.openvidu_showcase_student_chat_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle)
                showFancyShowcase(binding?.controls?.studentSignalIcon, getString(R.string.openvidu_showcase_student_signal_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showFancyShowcaseContent(view, getString(R.string.openvidu_showcase_tutor_signal_title),
                            getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.finish), null, nextClickListener)
                    }
                }, showcaseStyle, FocusShape.ROUNDED_RECTANGLE)
            }
            startQueue()
        } else {
            isMicMuted = true
        }
    }

    fun setSessionClockText(text: String?) {
        binding?.controls?.statusText?.text = text

        // For tutors monitoring starts only while isSessionMonitored is false; all other callers
        // just get the text set.
        if (isTutor && !mLiveSessionViewModel.isSessionMonitored()) {
            text?.let { monitorSessionPeriodically(it) }
        }
    }

    private fun hideVideoBottomTopViews() {
        AppLogger.d(TAG, "hideVideoBottomTopViews: ")
        // Only one hide is scheduled at a time. After bufferTimeoutMs, with no back stack and the
        // camera not off, it stops unless the quality popup is showing; otherwise it resets the UI
        // if the session and class have started. resetUi calls back into this method while the
        // flag is still true, so that call schedules nothing.
        if (!isBuffering) {
            isBuffering = true
            postDelayedIfAlive({
                if (supportFragmentManager.backStackEntryCount <= 0 && !isCameraOff) {
                    if (!::bitratePopupMenu.isInitialized || !bitratePopupMenu.popupWindow.isShowing) {
                        isBuffering = false
                        return@postDelayedIfAlive
                    }
                }
                if (sessionStarted) {
                    if (mLiveSessionViewModel.isClassStarted()) {
                        resetUi(this@LiveSessionActivity)
                    }
                }
               
                isCameraOff = false
                isBuffering = false
               
            }, bufferTimeoutMs)
        }
    }

    private fun reportErrorEvent(
        exception: Exception?,
        hmsErrorCode: HmsErrorCode,
        description: String
    ) {
        // Like reportHmsError, but with a description; the exception's localized text goes under
        // "message" and its message under "localisedMsg".
        val eventMap = hashMapOf<String, Any?>()
        eventMap["errorType"] = hmsErrorCode.name
        eventMap["classStarted"] = mLiveSessionViewModel.isClassStarted()
        eventMap["isAgora"] = agoraFlag.toString()
        eventMap["description"] = description
        HmsManager.getHmsSdk()?.let { localSDK ->
            localSDK.room?.let { hmsRoom ->
                hmsRoom.hlsStreamingState?.let {
                    eventMap["hmsStreamingState"] = it.running
                }
            }
        }
        exception?.localizedMessage?.let {
            eventMap["message"] = it
        }
        exception?.message?.let {
            eventMap["localisedMsg"] = it
        }
        AnalyticsTracker.logEvent("live_error", eventMap, this)
    }

    private var isPollAnswerSent: Boolean = false

    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        // The blocked-app monitor reports overlays: on Android 8 or later a detected overlay
        // enters picture-in-picture, and once it closes a resumed activity leaves
        // picture-in-picture after 500 ms.
        MainScope().launch {
            val appUtils = AppUtils(this@LiveSessionActivity)
            appUtils.monitorBlockedPackages(blockedPackages, BlockedPackagesCallback(
                onOverlayDetected = {
                    AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: onOverlayDetected")
                    if(isPipModeCompatibleVersion()) enterPipMode()
                },
                onOverlayClosed = {
                    AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: onOverlayClosed: ${isPipModeCompatibleVersion()}: activityResumed: $activityResumed")
                    if(isPipModeCompatibleVersion()) {
                        if(App.isOnPipMode.value) {
                            if(activityResumed) {
                                // Clearing every callback on mainHandler also drops any pending
                                // postDelayedIfAlive actions.
                                mainHandler.removeCallbacksAndMessages(null)
                                mainHandler.postDelayed({
                                    AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: onOverlayClosed: exitPipMode")
                                    exitPipMode()
                                }, 500L)
                            }
                        }
                    }
                }
            ))
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The shared flag records the mode so the overlay-closed path knows whether to leave it.
        App.isOnPipMode.value = isInPictureInPictureMode
    }

    private fun submitPollAnswer(pollData: CreatedPollData, selectedOption: OptionData) {
        // Online, the answer is submitted, and also queued when the room is not connected; an
        // option without an index sends an empty id.
        if (isNetworkAvailable()) {
            val submitPollData = SubmitPollData(
                pollId = pollData.pollId,
                sessionId = pollData.sessionId,
                userId = dataManager.getUserId().toString(),
                optionId = selectedOption.index ?: ""
            )
            HmsManager.submitPollAnswerTime(submitPollData)
            if (!mLiveSessionViewModel.isConnectedToRoom()) mLiveSessionViewModel.getPendingPollSubmissions().add(submitPollData)
            isPollAnswerSent = true
        } else {
            // When offline nothing is sent. The option is kept in the field, and isPollAnswerSent is
            // set to false.
            this.selectedOption = selectedOption
            isPollAnswerSent = false
        }
    }

    private fun showTimeExceededDialog() {
        val popupImage = R.drawable.ic_timeelapse_dialog
        val title = this.getString(R.string.time_exceed_warning)
        val desc = this.getString(R.string.live_class_ended)
        val positiveBtnTxt = this.getString(R.string.end_session)
        val listener = object : DialogListener.OnActionListener {
            override fun onPrimaryClick(action: Int) {
                progressDialog?.dismiss()
            }

            override fun onSecondaryClick(action: Int) {
            }
        }
        // The dialog cannot be dismissed by back or an outside tap, and is shown only when not
        // already showing; its button only closes it.
        progressDialog = DialogListener(this, 1, popupImage, title, desc, positiveBtnTxt, listener, false, "")
        progressDialog?.setCancelable(false)
        progressDialog?.setCanceledOnTouchOutside(false)
        if (progressDialog?.isShowing == false) progressDialog?.show()
    }

    private fun initEventListeners() {
        AppLogger.d("@@LiveSessionActivity","initEventListeners: ")
        // Posting lets onCreate finish before the startup steps run.
        Handler(Looper.getMainLooper()).post {
            runStartupSteps(this@LiveSessionActivity)
        }
    }

    private fun postStudentAudioStatus(isMute: Boolean) {
        AppLogger.d("@@LiveSessionActivity","postStudentAudioStatus: isMute: $isMute")
        // Only in an HMS session: the local audio is muted or unmuted and the state is broadcast
        // with an empty message and the state as the type.
        if (!mLiveSessionViewModel.isHmsSession()) return

        val hmsManager = HmsManager

        hmsManager.getHmsSdk()?.localPeer?.audioTrack?.setMute(isMute)
        hmsManager.getHmsSdk()?.sendBroadcastMessage(
            "",
            if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
            object : HMSMessageResultListener {
                override fun onError(error: HMSException) {
                }

                override fun onSuccess(hmsMessage: HMSMessage) {
                }
            }
        )
    }

    //region END SESSION
    private fun endSession() {
        // The UI is reset on the UI thread, the ended event is sent, the room is left and cleanup
        // is posted before the activity finishes.
        runOnUiThread {
            hideLayoutAndReset()
        }
        (application as ValmeraApplication).rxBus.send(SessionEndedEvent(endedByTutor))
        HmsManager.leave()
        releaseResources()
        finish()
    }

    private var fancyShowcaseTitle: TextView? = null
    private var fancyShowcaseDescription1: TextView? = null
    private var fancyShowcaseDescription2: TextView? = null
    private var fancyShowcaseCta1Btn: LinearLayout? = null
    private var fancyShowcaseCta1Txt: TextView? = null
    private var fancyShowcaseCta2Txt: TextView? = null

    /**
     * Each call wraps the action in a new Runnable, so the removeCallbacks only affects that
     * wrapper. Actions due after finish() has been called are skipped.
     */
    private fun postDelayedIfAlive(action: () -> Unit, delayMillis: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!isFinishing) action()
                mainHandler.removeCallbacks(this)
            }
        }, delayMillis)
    }

    private fun monitorSessionPeriodically(remoteSessionDuration: String) {
        try {
            // The text is "mm:ss". A check runs every 5 seconds with a non-zero seconds field:
            // "12:35" is 755 s and passes, while "13:00" is skipped. The last checked duration
            // stops the same second from checking twice. With nobody else in the room the end
            // dialog is offered.
            val splitString = remoteSessionDuration.split(":")
            val mins = splitString[0].trim().toInt()
            val sec = splitString[1].trim().toInt()
            val sessionDuration = mins * 60 + sec
            if (sec != 0 && sessionDuration % 5 == 0) {
                if (mLiveSessionViewModel.getLastMonitoredDuration() != sessionDuration) {
                    mLiveSessionViewModel.setLastMonitoredDuration(sessionDuration)
                    // The participant list holds the other peers only, so an empty list means no
                    // one besides the local user is here.
                    if (ChatCountManager.getInstance().getParticipants().isEmpty()) {
                        AppLogger.d("@@LiveSessionActivity", "monitorSessionPeriodically: no-attendees")
                        showEndSessionDialog()
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.e("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    //region VIDEO PLAYER
    private fun preparePlayer(videoUrl: String?) {
        AppLogger.d("@@LiveSessionActivity", "preparePlayer: videoUrl: $videoUrl")
        // The URL is parsed as given; a null URL throws here.
        val uri = Uri.parse(videoUrl)
        val mediaSource: BaseMediaSource = when (streamProtocol) {
            "HLS" -> {
                buildHlsMediaSource(uri)
            }
            else -> {
                buildDashMediaSource(uri)
            }
        }
        simpleExoplayer.setMediaSource(mediaSource)
        simpleExoplayer.prepare()
    }

    //endregion
    private fun showFancyShowcaseContent(
        view: View,
        title: String,
        description1: String,
        description2: String,
        cta1Text: String?,
        cta2Text: String,
        cta1ClickListener: View.OnClickListener?,
        cta2ClickListener: View.OnClickListener?
    ) {
        // The views are looked up again for each inflated step; the second button's layout is
        // stored in bottomControlsLayout, which adjustSideMargins moves.
        fancyShowcaseTitle = view.findViewById(R.id.fancyshowcase_title)
        fancyShowcaseDescription1 = view.findViewById(R.id.fancyshowcase_description1)
        fancyShowcaseDescription2 = view.findViewById(R.id.fancyshowcase_description2)
        fancyShowcaseCta1Btn = view.findViewById(R.id.fancyshowcase_cta1)
        bottomControlsLayout = view.findViewById(R.id.fancyshowcase_cta2)
        fancyShowcaseCta1Txt = view.findViewById(R.id.fancyshowcase_cta1_txt)
        fancyShowcaseCta2Txt = view.findViewById(R.id.fancyshowcase_cta2_txt)

        cta1ClickListener?.let { fancyShowcaseCta1Btn?.setOnClickListener(it) }
        cta2ClickListener?.let { bottomControlsLayout?.setOnClickListener(it) }

        if (TextUtils.isEmpty(title)) fancyShowcaseTitle?.visibility = View.GONE
        else fancyShowcaseTitle?.text = title

        if (TextUtils.isEmpty(description1)) fancyShowcaseDescription1?.visibility = View.GONE
        else fancyShowcaseDescription1?.text = description1

        if (TextUtils.isEmpty(description2)) fancyShowcaseDescription2?.visibility = View.GONE
        else fancyShowcaseDescription2?.text = description2

        // Showing the first button also moves both buttons in with adjustSideMargins.
        if (TextUtils.isEmpty(cta1Text)) fancyShowcaseCta1Btn?.visibility = View.GONE
        else {
            fancyShowcaseCta1Btn?.visibility = View.VISIBLE
            adjustSideMargins()
            fancyShowcaseCta1Txt?.text = cta1Text
        }
        if (TextUtils.isEmpty(cta2Text)) bottomControlsLayout?.visibility = View.GONE
        else {
            bottomControlsLayout?.visibility = View.VISIBLE
            fancyShowcaseCta2Txt?.text = cta2Text
        }
    }

    private fun showDisconnectingDialog() {
        // The dialog has a title and no message, and the activity's tag.
        disconnectingDialog = DisconnectingDialogFragment.newInstance(
            title = getString(R.string.disconnecting),
            message = ""
        )
        disconnectingDialog?.show(supportFragmentManager, "@@LiveSessionActivity")
    }

    private fun isPipModeCompatibleVersion(): Boolean {
        // Picture-in-picture needs Android 8 (API 26) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * The window initExoPlayer seeks to, with lastPlaybackPosition.
     */
    var lastWindowIndex = 0

    @SuppressLint("ClickableViewAccessibility")
    private fun initExoPlayer() {
        AppLogger.d("@@LiveSessionActivity", "initExoPlayer: ")
        // The player's view replaces the WebRTC surface. Web sessions (isAudioMuted) fill the
        // frame; others keep a fixed width.
        mLiveSessionViewModel.setUsingSurfaceView(false)
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE
        if(isAudioMuted) {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }else{
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }
        @Suppress("DEPRECATION") val bandwidthMeter: BandwidthMeter =
            DefaultBandwidthMeter.Builder(this).build()
        val adaptiveTrackSelectionFactory =
            AdaptiveTrackSelection.Factory()
        // Track choice adapts to the bandwidth meter's estimate.
        trackSelector = DefaultTrackSelector(this, adaptiveTrackSelectionFactory)
        // The allocator uses 16-byte individual allocations and the buffer is capped at 30,000,000
        // bytes, with time thresholds taking priority.
        val loadControl: LoadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setTargetBufferBytes(30 * 1000 * 1000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()


        // An existing player is released before a new one takes its place, so only one plays.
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

        // Exact seeks land on the requested position rather than the nearest sync frame.
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)
        preparePlayer(defaultStreamUrl)
        binding?.playerView?.player = simpleExoplayer

        if (!isPlayerInitialized) {
            isPlayerInitialized = true
        }

        // Playback starts on its own once prepared, from the saved window and position.
        simpleExoplayer.playWhenReady = true
        simpleExoplayer.seekTo(lastWindowIndex, lastPlaybackPosition)

        simpleExoplayer.addListener(object : Player.Listener {

            override fun onPlayerError(error: PlaybackException) {
                if (error is ExoPlaybackException)
                    when (error.type) {
                        // Every error is reported without a snackbar. A source error reloads the
                        // stream when the session is live and streaming, a renderer error
                        // recreates the player after 2000 ms, and the other types are only
                        // reported.
                        ExoPlaybackException.TYPE_SOURCE -> {
                            AppLogger.e("@@LiveSessionActivity","onPlayerError: TYPE_SOURCE: " + error.sourceException.message)
                            if (mLiveSessionViewModel.isSessionLive() && mLiveSessionViewModel.isStreamActive())
                                CoroutineScope(Dispatchers.Main).launch {
                                    preparePlayer(defaultStreamUrl)
                                }
                            reportPlaybackError(this@LiveSessionActivity, error,false)
                        }
                        ExoPlaybackException.TYPE_RENDERER -> {
                            AppLogger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_RENDERER: " + error.rendererException.message
                            )
                            postDelayedIfAlive({ initExoPlayer() }, 2000)
                            reportPlaybackError(this@LiveSessionActivity, error,false)
                        }
                        ExoPlaybackException.TYPE_UNEXPECTED -> {
                            AppLogger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_UNEXPECTED: " + error.unexpectedException.message
                            )
                            reportPlaybackError(this@LiveSessionActivity, error,false)
                        }
                        ExoPlaybackException.TYPE_REMOTE -> {
                            AppLogger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_REMOTE: " + error.message
                            )
                            reportPlaybackError(this@LiveSessionActivity, error,false)
                        }
                    }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Auto exit ignores every state change.
                if(isAutoExit)return
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_IDLE: " + playbackState)
                        // An idle player is prepared again right away, so a stopped stream tries
                        // to reload.
                        postDelayedIfAlive({ simpleExoplayer.prepare() }, 0)
                    }
                    Player.STATE_READY -> {
                        setRecording(this@LiveSessionActivity, false)
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_READY: " + playbackState)
                        // Tutors jump to the live edge whenever the player is ready.
                        if (isTutorMode()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                simpleExoplayer.seekToDefaultPosition()
                            }
                        }
                    }
                    Player.STATE_BUFFERING -> {
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_BUFFERING: " + playbackState)
                        setRecording(this@LiveSessionActivity, true)
                    }
                    Player.STATE_ENDED -> {
                        AppLogger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_ENDED: " + playbackState)
                    }
                }
            }
            override fun onRenderedFirstFrame() {
                AppLogger.d("@@LiveSessionActivity", "initExoPlayer: onRenderedFirstFrame: ")
                // The first frame hides the status views, restores the poll and switches the menu
                // to the playing layout.
                binding?.tvStatus?.let { ViewUtils.hide(it) }
                binding?.llStatus?.visibility = View.GONE
                binding?.tvMessage?.visibility = View.GONE
                onStreamRendered()
                refreshPollState()
                setMenuVisibility(this@LiveSessionActivity, 1, true)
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
                // The quality menu is built the first time a size arrives and while the quality
                // icon is hidden, and the icon shows only when qualities exist.
                if(!(binding?.participantCountLayout?.ivQuality?.isVisible ?: false)) {
                    mLiveSessionViewModel.setTrackSelector(trackSelector)
                    bitratePopupMenu = BitratePopupMenu(dataManager.getSelectedQuality(), {})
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
                // An audio sink error is reported and the player skips to the next item and its
                // live position.
                val windowCount = eventTime.currentTimeline.windowCount
                audioSinkError.printStackTrace()
                AppLogger.e(
                    "@@LiveSessionActivity",
                    "onAudioSinkError: " + windowCount + " " + Unit
                )
                reportException(this@LiveSessionActivity, audioSinkError,false)
                runOnUiThread {
                    simpleExoplayer.next()
                    simpleExoplayer.seekToDefaultPosition()
                }
            }

            override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
                super.onAudioCodecError(eventTime, audioCodecError)
                AppLogger.e("@@LiveSessionActivity","onAudioCodecError: " + audioCodecError.message)
                reportException(this@LiveSessionActivity, audioCodecError,false)
            }
        })
    }

    private var isMuted2: Boolean = false
    private lateinit var cta1TextView: TextView
    private lateinit var cta2TextView: TextView
    private lateinit var cta1TitleView: TextView
    private lateinit var description1View: TextView
    private lateinit var description2View: TextView
    var selectedOptionId: Int = 1
    var isBackPressConfirm: Boolean = false
    private var isAlert=false
    private var elapsedTimeMillis: Long = 0
    private var dialogFragment: LiveSessionFilterDialog? = null

    // Hides the controls layout when the third ':'-separated field of the value,
    // checked every fifth tick, differs from the view model's last value
    private fun monitorSessionControls(token:String){
        try {
            // Example: "00:12:35" reads 35; as 35 is a multiple of 5, the controls hide when the
            // view model's last second is not 35.
            val parsedNumber = token.split(":")[2].trim().toInt()
            if(parsedNumber % 5 ==0){
                if(mLiveSessionViewModel.getLastSessionSecond()!=parsedNumber){
                    binding?.layoutControls?.root?.gone()
                }
            }
        }catch (e:Exception){
            AppLogger.e("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    private fun trackEvent(eventName: String, sessionId: String, batchCode: String) {
        try {
            val properties = HashMap<String, Any>()
            properties["screen_name"] = "live_class_screen"
            properties["session_id"] = sessionId
            properties["batch_code"] = batchCode
            // The tutor id is added only when it is not -1; any failure goes to the crash
            // reporter.
            if (mLiveSessionViewModel.getDataManager().getTutorId() != -1)
                properties["tutor_id"] = mLiveSessionViewModel.getDataManager().getTutorId()
            AnalyticsTracker.logEvent(eventName, properties, this)

        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    private var timeoutMillis: Long = 7000L

    private fun showCancelHandRaiseDialog(showUpcomingSessions: Boolean) {
        // Portrait uses the factory dialog and landscape the confirm fragment; both buttons only
        // close it.
        val dialog = if (isPortraitMode())
            DialogFactory.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message),
                null
            )
        else
            ConfirmDialogFragment.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message),
                null
            )
        dialog.setListener(object : DialogActionListener {
            override fun onPositiveClick() {
                dialog.dismiss()
            }

            override fun onNegativeClick() {
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    private fun dismissNewDialogFragment() {
        AppLogger.d("@@LiveSessionActivity", "dismissNewDialogFragment: ")
        dialogFragment?.dismiss()
    }

    private fun initHmsSdk(token: String) {
        // join room
        AppLogger.d("@@LiveSessionActivity", "initHmsSdk: ")

        // A new SDK is built each time, with the track settings made from the current mute flags.
        val hmsManager = HmsManager
        // first instantiate HMSSDK
        hmsManager.setHmsSdk(HMSSDK.Builder(this)
            .setTrackSettings(buildTrackSettings())
            .build())

        var hmsData: HMSMetaData? = null

        // A tutor joins with metadata from its mic, video and chat states, saves them as the room
        // state and draws its media icons; the starting status shows only with a valid HLS URL.
        if (isTutor) {
            val micState = if (!isMuted) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
            val videoState = if (!isVideoMuted) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
            val chatState = if (!hmsManager.isChatDisabled()) "CHAT_ENABLED" else "CHAT_DISABLED"
            hmsManager.saveRoomState(
                isMuted,
                isVideoMuted,
                hmsManager.isChatDisabled(),
                dataManager.isHandRaiseEnabled(),
                mLiveSessionViewModel.isMetaFlagEnabled()
            )
            hmsData = HMSMetaData(
                chatStatus = chatState,
                micStatus = micState,
                videoStatus = videoState,
                pcSession = mLiveSessionViewModel.isMetaFlagEnabled()
            )
            binding?.contentLiveSessionOptionMenus?.ivMuteStatus?.setImageResource(if (isMuted) R.drawable.ic_new_mic_off else R.drawable.ic_new_mic)
            binding?.contentLiveSessionOptionMenus?.ivVideoStatus?.setImageResource(if (isVideoMuted) R.drawable.ic_new_video_of else R.drawable.ic_new_video)
            if(hlsUrl.isValid())
                lifecycleScope.launch(Dispatchers.Main) {
                    showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
                }

        } else {
            // A student sees the starting status, plays a valid URL unless playback is disabled,
            // and gets the status icon when it is.
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            if(hlsUrl.isValid() && !mLiveSessionViewModel.isPlaybackDisabled()) hlsUrl?.let { startPlayback(it) }
            if(mLiveSessionViewModel.isPlaybackDisabled())
                binding?.layoutControls?.ivStatus?.visible()
        }
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: ")
        // Only the tutor's config carries metadata, as JSON; both join with the user id and this
        // activity as listener.
        val config = if (hmsData != null) {
            HMSConfig(dataManager.getUserId().toString(), token,
                Gson().toJson(hmsData)
            )
        } else HMSConfig(
            dataManager.getUserId().toString(),
            token
        )
        hmsManager.getHmsSdk()?.join(config, this)
    }

    private fun observeChatCount() {
        AppLogger.d("@@LiveSessionActivity", "observeChatCount: ")
        // Every unread count goes to onUnreadCountChanged.
        ChatCountManager.getInstance().getChatCount().observe(this) {
            onUnreadCountChanged(this, it)
        }
    }

    private fun rejoinHMSSession() {

        AppLogger.d("@@LiveSessionActivity", "rejoinHMSSession: ")
        // Only auto exit rejoins. The existing SDK is reused when there is one, and the token is
        // the one the view model keeps.
        if (isAutoExit) {
            val hmsManager = HmsManager
            // first instantiate HMSSDK
            if(hmsManager.getHmsSdk() == null){
                hmsManager.setHmsSdk(HMSSDK.Builder(this)
                    .setTrackSettings(buildTrackSettings())
                    .build()
                )
            }

            var hmsData: HMSMetaData? = null
            if (isTutor) {
                val micState = if (!isMuted) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
                val videoState = if (!isVideoMuted) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
                val chatState = if (!hmsManager.isChatDisabled()) "CHAT_ENABLED" else "CHAT_DISABLED"
                hmsManager.saveRoomState(
                    isMuted,
                    isVideoMuted,
                    hmsManager.isChatDisabled(),
                    dataManager.isHandRaiseEnabled(),
                    mLiveSessionViewModel.isMetaFlagEnabled()
                )
                hmsData = HMSMetaData(
                    chatStatus = chatState,
                    micStatus = micState,
                    videoStatus = videoState,
                    pcSession = mLiveSessionViewModel.isMetaFlagEnabled()
                )

            }

            val config = if (hmsData != null) {
                HMSConfig(dataManager.getUserId().toString(), mLiveSessionViewModel.getHmsToken(),
                    Gson().toJson(hmsData)
                )
            } else HMSConfig(
                dataManager.getUserId().toString(),
                mLiveSessionViewModel.getHmsToken()
            )
            hmsManager.getHmsSdk()?.join(config, this)
        }
    }

    private fun showConnectedToastMessage(str: String) {
        // Shows after 800 ms and hides 3 s later.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(800L)
            binding?.layoutToast?.root?.visible()
            binding?.layoutToast?.tvMessage?.text = str
            delay(3000L)
            binding?.layoutToast?.root?.gone()
        }

    }

    private fun dismissSnackbarOnUiThread() {
        runOnUiThread { dismissSnackbar(this@LiveSessionActivity) }
    }

    private fun setPollData(pollData: CreatedPollData?, isStatePersist: Boolean) {
        // While a host is present the poll is ignored. Otherwise options without text take a
        // letter by position: ["", "Yes", ""] becomes "A", "Yes", "C".
        if (!isHostPresent) {
            isPollActive = false
            createdPollData = pollData
            // Options without text are labelled A, B, C... by their position
            var label = 'A'
            pollData?.optionList?.forEach { optionData ->
                if (optionData.text == ""){
                    optionData.text = label.toString()
                }
                label++
            }

            // Guests keep their earlier responses.
            if (!mLiveSessionViewModel.isGuestMode()) mLiveSessionViewModel.setPollResponses(arrayListOf())
            runOnUiThread { onPollStarted(isStatePersist) }
        }
    }

    private fun reportAudioError(
        exception: Exception?,
        isImp: Boolean
    ) {
        // isImp also shows the audio-error toast.
        if (isImp) showToast(R.string.label_audio_error_live_error)

        val properties = HashMap<String, Any>()
        properties["class_started"] = mLiveSessionViewModel.isClassStarted()
        properties["is_agora"] = agoraFlag ?: -1
        HmsManager.getHmsSdk()?.room?.hlsStreamingState?.let {
            properties["hms_streaming_state"] = it.running
        }
        val stackTraceString = Log.getStackTraceString(exception)
        val jsonObject = JSONObject()
        jsonObject.put("stackTrace", stackTraceString)
        properties["exception"] = jsonObject
        properties["error_type"] = HmsErrorCode.EXO_ERR_TYPE_AUDIO
        properties["ex_msg"] = exception?.message.toString()
        properties["ex_c_msg"] = exception?.cause?.message.toString()
        AnalyticsTracker.logEvent("live_error", properties,this)

        CrashReporter.logException(exception)
    }

    private fun endCall() {
        trackEvent("batch_live_class_end_click", sessionId, batchCode)
        // The quit confirmation; for tutors it warns that students cannot join again.
        val dialog = ConfirmDialogFragment.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            getString(R.string.are_you_sure_you_want_to_quit),
            if (isTutor) getString(R.string.student_will_not_be_able_to_join_again) else ""
        )

        dialog.setListener(object : DialogActionListener {
            override fun onPositiveClick() {
                // Confirming ends the room (tutors) or leaves it (students) first, then waits for
                // the server's end response.
                releaseSessionResources()
                mLiveSessionViewModel.getEndSessionResponse().observe(this@LiveSessionActivity) {
                    // When the response arrives, a non-guest in an active chat leaves it in the
                    // layout for their role, the event and any share data are sent, and the screen
                    // finishes after 500 ms.
                    if (!mLiveSessionViewModel.isGuestMode() && ChatCountManager.getInstance().isChatActive() && mLiveSessionViewModel.isClassStarted()) {
                        if (getLayoutMode() == 0)
                            ChatCountManager.getInstance().leaveChatPortrait()
                        else ChatCountManager.getInstance().leaveChatLandscape()
                    }
                    if (mLiveSessionViewModel.isHmsSession() && isTutorMode()) {
                        ChatCountManager.getInstance().setSessionEnded(true)
                    }
                    dialog.dismiss()
                    AppLogger.d("@@LiveSessionActivity", "insides endSessionResponse.observe tutor end: ")
                    (application as ValmeraApplication).rxBus.send(LiveClassEndEvent(isSessionEnded))
                    it?.data?.shareabilityDialog?.let { appData ->
                        (application as ValmeraApplication).rxBus.send(appData)
                    }
                    exitAfterDelay(500L)
                }
                // User type 1 ends by entity name; others end by class id with the flag.
                if (dataManager.getUserType() == 1) mLiveSessionViewModel.endLiveClassByEntity(
                    EndLiveClassRequest(
                        paramList.entityName, classId
                    )
                )
                else mLiveSessionViewModel.endLiveClass(
                    classId,
                    null,
                    agoraFlag
                )
                dialog.dismiss()
            }

            override fun onNegativeClick() {
                // Cancelling clears isCameraOn through setVideoEnabled.
                setVideoEnabled(this@LiveSessionActivity, false)
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    private var mChatMessage: MutableList<String> = ArrayList()

    private fun observeErrors() {
        AppLogger.d("@@LiveSessionActivity","observeError: ")
        // The dialogs are built before the observers that show them.
        connectionHandler = buildExitDialog()
        joinDialog = createAlertDialog()
        alertDialog = createRetryDialog()

        mLiveSessionViewModel.mStartErrorLiveData.observe(this) { message ->
            onStartError(this@LiveSessionActivity, message)
        }
        mLiveSessionViewModel.mJoinErrorLiveData.observe(this) { message ->
            onJoinError(this@LiveSessionActivity, message)
        }

        mLiveSessionViewModel.mErrorResponseLiveData.observe(this) { response ->
            onStartErrorResponse(this@LiveSessionActivity, response)
        }
    }

    private fun reportError(error: ExoPlaybackException, addSnackBar: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "reportError")
        // The snackbar code is "10" followed by the error type: a source error (type 0) shows
        // "100", a remote error (type 3) "103".
        if (addSnackBar)
            showSnackbar(getString(R.string.label_error_live_error, "10${error.type}"))
        val eventProperties = HashMap<String, Any>()
        eventProperties["class_started"] = mLiveSessionViewModel.isClassStarted()
        eventProperties["is_agora"] = agoraFlag ?: -1
        HmsManager.getHmsSdk()?.getRoom()?.hlsStreamingState?.let { eventProperties["hms_streaming_state"] = it.running }
        val stackTrace: String = Log.getStackTraceString(error)

        AppLogger.d("@@LiveSessionActivity", "2. stackTrace: $stackTrace")
        // Initialize a JSONObject
        val jsonObject = JSONObject()
        jsonObject.put("stackTrace", stackTrace)
        eventProperties["exception"] = jsonObject

        // Each type stores its own exception's message and cause under the same keys.
        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                eventProperties["error_type"] = HmsErrorCode.EXO_ERR_TYPE_SOURCE.name
                eventProperties["ex_msg"] = error.sourceException.message.toString()
                eventProperties["ex_c_msg"] = error.sourceException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                eventProperties["error_type"] = HmsErrorCode.EXO_ERR_TYPE_RENDERER.name
                eventProperties["ex_msg"] = error.rendererException.message.toString()
                eventProperties["ex_c_msg"] = error.rendererException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                eventProperties["error_type"] = HmsErrorCode.EXO_ERR_TYPE_UNEXPECTED.name
                eventProperties["ex_msg"] = error.unexpectedException.message.toString()
                eventProperties["ex_c_msg"] = error.unexpectedException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                eventProperties["error_type"] = HmsErrorCode.EXO_ERR_TYPE_REMOTE.name
                eventProperties["ex_msg"] = error.message.toString()
                eventProperties["ex_c_msg"] = error.cause?.message.toString()
            }
        }

        AnalyticsTracker.logEvent("live_error", eventProperties, this)
        CrashReporter.logException(error)
    }

    private fun refreshVideoView() {
        // Tutors, and students who are blurred or not streaming through HMS, get the indicator
        // from the stream state; a student with the live view showing and the player visible or
        // the stream started sees it on.
        if (isTutor) {
            setLiveStatusView()
        } else if (mLiveSessionViewModel.shouldDisplayBlurView(dataManager.getUserId().toString()) || !mLiveSessionViewModel.isStreamingWithHms()) {
            setLiveStatusView()
        } else if (binding?.liveViewContainer?.visibility == View.VISIBLE && (isLiveViewActive() || mLiveSessionViewModel.hasStreamStarted())) {
            binding?.ivLiveIndicator?.visible()
        } else {
            setLiveStatusView()
        }
    }

    fun disposeHlsView() {
        AppLogger.d("@@LiveSessionActivity", "disposeHlsView")
        lifecycleScope.launch {
            hideMicStatus(this@LiveSessionActivity)
            // Posting with zero delay runs the disposal on a later turn of the message loop, after
            // hideMicStatus has returned.
            mainHandler.post(DisposeHlsViewRunnable(this@LiveSessionActivity))
        }

    }

    private fun initSession() {

        AppLogger.d("@@LiveSessionActivity", "initSession: ")
        // Nothing happens without a class id; the timestamp title is the room title plus the
        // current time.
        if (classId != -1) {
            val timeStamp =
                roomTitle + " " + DateUtils.getFormattedDate(
                    Calendar.getInstance().timeInMillis,
                    DateFormats.TIME_STAMP_FORMAT
                )
            // After the HLS view was disposed, only the room session is started.
            if (isHlsDisposed) {
                mLiveSessionViewModel.startRoomSession()
                return
            }

            // With HMS on, a rejoining tutor first loads the existing session (which joins when it
            // arrives); everyone else joins straight away. With HMS off, a tutor loads the
            // existing session and a student creates one; both then join.
            if (dataManager.getHmsEnabled() == 1) {
                if (isTutor) {
                    if (paramList.rejoin) {
                        mLiveSessionViewModel.mExistingSessionLiveData.observe(this) { model ->
                            onExistingSessionLoaded(this@LiveSessionActivity, model)
                        }
                        mLiveSessionViewModel.rejoinSession(paramList.entityType, classId)
                    } else {
                        joinHmsSession()
                    }
                } else {
                    joinHmsSession()
                }
            } else {
                if (isTutor) {
                    mLiveSessionViewModel.mExistingSessionLiveData.observe(this) { model ->
                        model?.let { getExistingSessionRestored(this, it) }
                    }
                    mLiveSessionViewModel.getExistingSession(classId, agoraFlag)
                } else {
                    mLiveSessionViewModel.mExistingSessionLiveData.observe(this) { model ->
                        model?.let { getExistingSessionFetched(this, it) }
                    }
                    mLiveSessionViewModel.createSession(
                        classId,
                        isTutor,
                        sessionToken,
                        selectedOption,
                        sessionType,
                        timeStamp,
                        agoraFlag,
                        paramList
                    )
                }
            }
        }
    }

    fun requestPermissions() {
        // Request code 16 is the one onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(
            this,
            chatMessages.toTypedArray(),
            16
        )
    }

    private fun showHideSessionControls() {
        AppLogger.d("@@LiveSessionActivity", "showHideSessionControls: ")
        // Hiding also hides the bottom controls; showing brings them back only if they were
        // already visible.
        if (binding?.sessionControls?.root?.visibility == View.VISIBLE) {
            binding?.sessionControls?.root?.visibility = View.GONE
            binding?.sessionControls?.tvSessionTitle?.invisible()
            binding?.bottomControls?.root?.hide()
        } else {
            binding?.sessionControls?.root?.visibility = View.VISIBLE
            binding?.sessionControls?.tvSessionTitle?.visible()
            if (binding?.bottomControls?.root?.visibility == View.VISIBLE) binding?.bottomControls?.root?.visible()
        }
    }

    fun disposeSideMenu() {
        AppLogger.d("@@LiveSessionActivity", "disposeSideMenu: ")
        val cursor: Fragment? =
            supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // Nothing changes when no fragment is in the container.
        if (cursor != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(cursor)
                .commit()
            binding?.fragmentContainer?.hide()
            binding?.layoutLiveSessionPortraitMenu?.root?.hide()
        }
    }

    /**
     * Changes the role of every peer whose hand raise status is HR_REQ_ACC_WITHDRAW or HR_ACC.
     */
    private fun resetHandRaiseOnReconnection() {
        AppLogger.d("@@LiveSessionActivity", "resetHandRaiseOnReconnection")
        AppLogger.d("@@LiveSessionActivity", "onJoin: existing session")
        val peers = HmsManager.getHmsSdk()?.getPeers()
        val role = mLiveSessionViewModel.getDefaultRole()
        peers?.let { peerList ->
            for (peer in peerList) {
                AppLogger.d("@@LiveSessionActivity", "onJoin: checking for ${peer.name}")
                // A peer without metadata parses to null and is skipped.
                val metaData =
                    GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
                metaData?.let {
                    AppLogger.d("@@LiveSessionActivity", "onJoin: metaData for ${peer.name} is ${metaData.handraiseStatus}")
                    if (metaData.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name || metaData.handraiseStatus == HandRaiseState.HR_ACC.name) {
                        AppLogger.d("@@LiveSessionActivity", "onJoin: inside = changing role")
                        // The role comes from the view model's default role, and a null role
                        // throws here.
                        HmsManager.getHmsSdk()?.changeRoleOfPeer(
                            peer,
                            role!!,
                            true,
                            object : HMSActionResultListener {
                                override fun onError(error: HMSException) {
                                    AppLogger.d("@@LiveSessionActivity", "onJoin: role change failed for ${peer.name}")
                                }

                                override fun onSuccess() {
                                    AppLogger.d("@@LiveSessionActivity", "onJoin: role changed for ${peer.name}")
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    private fun showHmsStatus(statusMessage: String) {
        AppLogger.d("@@LiveSessionActivity", "showHmsStatus: $statusMessage")
        postDelayedIfAlive({
            // Nothing shows after the session has ended. Tutors get the status dialog, created
            // once and then updated, with any error swallowed; students get the status layout with
            // the logo.
            if (!mLiveSessionViewModel.isSessionEnded()) {
                binding?.tvHmsStatus?.text = statusMessage
                binding?.tvHmsStatus?.hide()
                binding?.llStatusContainer?.hide()
                val statusNot = if (isTutorMode()) getString(R.string.interact_with_your_students_live_in_the_chat) else ""

                if (isTutorMode()) {
                    try {
                        if (getStatusDialog() == null) {
                            statusDialog = SessionStatusDialog.newInstance(statusMessage,statusNot)

                            getStatusDialog()?.show(
                                this@LiveSessionActivity.supportFragmentManager,
                                "@@LiveSessionActivity"
                            )
                        } else {
                            getStatusDialog()?.updateStatus(statusMessage,statusNot)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    binding?.studentStatusLayout?.root?.visible()
                    binding?.studentStatusLayout?.tvStatus?.text = statusMessage
                    binding?.studentStatusLayout?.ivStatusImage?.let {
                        Glide.with(this)
                            .load(dataManager.getLogoUrl())
                            .into(it)
                    }
                }
            }
        }, 0L)
    }

    private fun disposeStatsObservers() {
        AppLogger.d("@@LiveSessionActivity", "disposeStatsObservers: ")
        // Tutors and WebRTC students remove the SDK observer; other students remove the player
        // collector's listener.
        if (isTutor) {
            HmsManager.getHmsSdk()?.removeRtcStatsObserver()
        } else {
            if (mLiveSessionViewModel.isRtcSession() || mLiveSessionViewModel.isRtcViewer()) {
                HmsManager.getHmsSdk()?.removeRtcStatsObserver()
            } else {
                playerEventsCollector?.removeListener()
            }
        }
    }

    private fun restartExoPlayer() {

        AppLogger.d("@@LiveSessionActivity", "restartExoPlayer: exoPlayerURL: ${defaultStreamUrl}")
        // The old player's position is saved by stopExoplayer, and the new one starts from
        // lastPlaybackPosition.
        stopExoplayer()
        initExoPlayer()
        isExoRestarting = false
        isHandraiseEnabled = false
    }

    /**
     * optionResId is the error code that onOptionClick reads when the option is tapped.
     */
    private fun bindSessionInfo(optionResId: Int, mode: String? = null) {
        binding?.sessionInfo?.root?.visible()
        binding?.sessionInfo?.titleView?.text = mode
        binding?.sessionInfo?.avatarView?.let { avatarView ->
            Glide.with(this).load(dataManager.getUserImageUrl()).into(avatarView)
        }
        binding?.sessionInfo?.closeView?.setOnClickListener { view ->
            onCloseClick(this, view)
        }
        binding?.sessionInfo?.optionView?.setOnClickListener { view ->
            onOptionClick(optionResId, this, view)
        }
    }

    private fun disposeWebRtcView() {
        AppLogger.d(TAG, "disposeWebRtcView: ")
        // The sinks are detached from the renderer before release, and the view model is told
        // rendering has stopped; the player then shows again and restarts.
        binding?.videoRenderer?.apply {
            mLiveSessionViewModel.videoTrack?.removeSink(this)
            mLiveSessionViewModel.screenTrack?.removeSink(this)
            mLiveSessionViewModel.setVideoSink(null)
            mLiveSessionViewModel.setScreenSink(null)
            release()
            mLiveSessionViewModel.setRenderEnabled(false)
        }
        postDelayedIfAlive({
            binding?.playerView?.visible()
            binding?.videoRenderer?.gone()
            restartExoPlayer()
        }, 0L)
    }

    private fun setupPlayerEventsCollector() {
        // The collector needs the player to exist; the config is built but not passed on.
        val initConfig = InitConfig(2000L)
        playerEventsCollector = PlayerEventsCollector(simpleExoplayer)
        playerEventsCollector?.addListener(object : PlayerEventsListener {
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
        // An overlay in portrait only clears the exit-pending flag; in landscape it closes the
        // menu and refits the video. Otherwise tutors, and students while back is not allowed,
        // leave the room, and any other case goes back normally.
        val isOverlayVisible = binding?.overlay?.isVisible == true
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

    private var isEndCallRequested = false

    override fun onClick(view: View?) {

        AppLogger.d("@@LiveSessionActivity","onClick: ")

        // One listener serves every control; ids not listed are ignored.
        when (view?.id) {
            R.id.tvLiveSessionChat,
            R.id.tvNewMessageCount -> {
                AppLogger.d("@@LiveSessionActivity","onClick: CHAT")
                AnalyticsTracker.logEvent("live_class_chat", hashMapOf<String, Any>("status" to true), this)
                showSideMenuFragment(eventsCollector)
                ChatCountManager.getInstance().markChatOpened()
            }

            R.id.ivPeople,
            R.id.tvPeople,
            R.id.tvTotalParticipantCount -> {
                // The people panel opens only for a tutor, and only while connected.
                if (isTutor) {
                    // The people panel opens only for a tutor, and only while connected.
                    if (mLiveSessionViewModel.isConnected()) {
                        AppLogger.d("@@LiveSessionActivity", "onClick: ROOM")
                        showSideMenuFragment(participantsViewModel)
                        binding?.flPanelContainer?.let { ViewUtils.show(it) }

                    }
                }
            }

            R.id.tvSettings -> {
                AppLogger.d("@@LiveSessionActivity","onClick: SETTINGS")
                AnalyticsTracker.logEvent("live_class_settings_click", hashMapOf(), this)

                // The menu is built from the current mic, camera, host, chat and adaptive
                // settings, the bitrate index and the connection.
                showSideMenuFragment(
                    LiveSessionMenuFactory.newInstance(
                        mLiveSessionViewModel.getSettings().isMicOn(),
                        mLiveSessionViewModel.getSettings().isCameraOn(),
                        mLiveSessionViewModel.isHost(),
                        false,
                        !mLiveSessionViewModel.isChatEnabled(),
                        dataManager.isAdaptiveEnabled,
                        bitrateIndex,
                        mLiveSessionViewModel.isConnected()
                    )
                )
            }

            R.id.ivBackButton -> {
                AppLogger.d("@@LiveSessionActivity","onClick: BACK")
                onBackPressed()
            }

            R.id.localGLSurfaceView -> {
                AppLogger.d("@@LiveSessionActivity","onClick: VIDEO (surface view)")
            }

            R.id.ivSpeaker -> {
                AppLogger.d("@@LiveSessionActivity","onClick: VOLUME")
                setVolumeControl()
            }

            R.id.tvWifiQuality -> {
                AppLogger.d("@@LiveSessionActivity","onClick: WIFI_QUALITY")

            }

            R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                AppLogger.d("@@LiveSessionActivity","onClick: FIT-FULL SCREEN")
                // Portrait removes the side fragment and shows the message area; landscape closes
                // the menu; both then refit the video.
                if(isPortraitMode()) {
                    mLiveSessionViewModel.setPanelVisible(false)
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if(currentFragment!=null) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.remove(currentFragment)
                        transaction.commit()

                        binding?.flMessage?.let { ViewUtils.show(it) }
                    }
                } else {
                    disposeSideMenu()
                }
                setFitScreenView()
            }

            R.id.ivVideoQuality, R.id.ivQuality -> {
                AppLogger.d("@@LiveSessionActivity","onClick: QUALITY OPTIONS")
                // The popup is measured first, so it can be placed above the anchor: a 48 px icon
                // and a 200 px popup give a y offset of -248.
                bitratePopupMenu.popupWindow.contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                AppLogger.d("@@LiveSessionActivity","onClick: ${bitratePopupMenu.popupWindow.contentView.measuredHeight}")
                bitratePopupMenu.popupWindow.showAsDropDown(view, 0, -view!!.height - bitratePopupMenu.popupWindow.contentView.measuredHeight, Gravity.TOP)

            }

            R.id.ivVideoStatus -> {
                AppLogger.d("@@LiveSessionActivity","onClick: VIDEO STATUS")
                // The control is unclickable while the toggle runs. Connected, the video track is
                // muted or unmuted and the status, avatar and shared state follow; not connected
                // shows the blocked toast.
                view?.isClickable = false
                if (mLiveSessionViewModel.isConnected()) {
                    if(!isVideoMuted) {
                        HmsManager.getHmsSdk()?.localPeer?.videoTrack?.setMute(true)
                        binding?.contentLiveSessionOptionMenus?.ivVideoStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,R.drawable.ic_new_video_of,theme))
                        isVideoMuted = true

                    } else {
                        HmsManager.getHmsSdk()?.localPeer?.videoTrack?.setMute(false)
                        binding?.contentLiveSessionOptionMenus?.ivVideoStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme))
                        binding?.layoutAudioOnlyAvatar?.root?.let { ViewUtils.show(it) }
                        isVideoMuted = false
                    }
                    setStatusText(buildStatusText(!isVideoMuted))
                    setAvatarVisible(isVideoMuted)

                    ChatCountManager.getInstance().setVideoMuted(!isVideoMuted)
                } else {
                    showMediaBlocked()
                }
                view?.isClickable = true
            }

            R.id.ivMuteStatus -> {
                AppLogger.d("@@LiveSessionActivity","onClick: MUTE STATUS")
                // Connected, the audio track is toggled directly; not connected falls back to the
                // delayed toggleMicrophone.
                view?.isClickable = false
                if (mLiveSessionViewModel.isConnected()) {
                    if(!isMuted) {
                        HmsManager.getHmsSdk()?.localPeer?.audioTrack?.setMute(true)
                        binding?.contentLiveSessionOptionMenus?.ivMuteStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,R.drawable.ic_new_mic_off,theme))
                        isMuted = true
                    } else {
                        binding?.contentLiveSessionOptionMenus?.ivMuteStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,R.drawable.ic_new_mic,theme))
                        HmsManager.getHmsSdk()?.localPeer?.audioTrack?.setMute(false)
                        isMuted = false
                    }
                    setStatusText(buildStatusText(!isVideoMuted))
                    ChatCountManager.getInstance().setMicMuted(!isMuted)
                } else {
                    toggleMicrophone()
                }
                view?.isClickable = true
            }

            R.id.ivEndCall -> {
                AppLogger.d("@@LiveSessionActivity","onClick: END CALL")
                isEndCallRequested = true
                endCall()
            }

            R.id.ivNewEndCall -> {
                AppLogger.d("@@LiveSessionActivity","onClick: END CALL")
                // The new end control also closes the panel when its state is set.
                if (mLiveSessionViewModel.getEndCallState().value == true) {
                    mLiveSessionViewModel.setPanelVisible(false)
                }
                isEndCallRequested = true
                endCall()
            }

            R.id.ivRotateCamera -> {
                AppLogger.d("@@LiveSessionActivity","onClick: ROTATE CAM")
                view?.isClickable = false
                // Passing true still goes through updateCameraOption's isCamMuted check.
                updateCameraOption(true)
                view?.isClickable = true
            }

            R.id.ivHandRaise -> {
                AppLogger.d("@@LiveSessionActivity","onClick: HR: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
                onClickBottomMenu(true)
            }

            R.id.tvLiveSessionCourse -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionCourse?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                hideKeyboard()
                ViewUtils.show(findViewById<TextView>(R.id.tvPollCount))
                // The course tab swaps the stats fragment straight into the container.
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, statsReporter).commit()
            }

            R.id.tvBuyCourse -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: Buy Course")
                showSideMenuFragment(statsReporter)
            }

            R.id.tvPolls -> {
                AppLogger.d("@@LiveSessionActivity","onClick: POLL")
                ViewUtils.show(findViewById<TextView>(R.id.tvPollCount))
                showSideMenuFragment(pollViewModel)
            }
            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setPanelVisible(false)
                mLiveSessionViewModel.setActiveFragment("ChatFragment")
            }

            R.id.tvLiveSessionChatPolls -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatPolls?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionCourse?.setBackgroundResource(0)
                hideKeyboard()
                ViewUtils.show(findViewById<TextView>(R.id.tvPollCount))
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, pollViewModel).commit()
            }

            R.id.tvLiveSessionChatHeader -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatHeader?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionCourse?.setBackgroundResource(0)
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, eventsCollector).commit()
            }

            R.id.ivDots -> {
                AppLogger.d("@@LiveSessionActivity","onClick: OPTIONS POPUP")
                disposeSideMenu()
                prepareOptionsPopup()
                // The stats popup opens at 100 and 50 px offsets; picking its item enables the
                // player stats and shows the stats dialog.
                statsPopup = CustomPopupWindow(
                    R.layout.popup_layout_stats_for_nerds,
                    binding?.contentLiveSessionOptionMenus?.ivDots!!, object :
                    CustomPopupWindow.Listener {
                        override fun onItemSelected(itemId: Int) {
                            if (itemId == R.id.tvStateNerds) {
                                enableStatsForNerds()
                                StatsForNerdsDialog.newInstance().show(supportFragmentManager, getString(R.string.stats_for_nerds))
                            }
                        }

                        override fun onDismiss() {}
                    })
                statsPopup?.setOffsets(100f, 50f)
            }


        }

    }

    private var isExit: Boolean = false

    override fun onCreate(bundle: Bundle?) {
        AppLogger.d("@@LiveSessionActivity", "onCreate: ")
        // The window flags are set before super.onCreate, as requestWindowFeature requires;
        // FLAG_SECURE keeps the screen out of screenshots and recordings.
        f.z.a.c_2.a()
        f.z.a.c_2.f(f.z.a.s.b_2())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(bundle)
        // Injection and role come before the layout, the view model and the intent data, and the
        // intent data before initViews.
        setupDependencies()


        messageQueue = FancyShowCaseQueue()


        binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_live_session
        )
        // The view model is bound to the layout and the layout observes this lifecycle.
        mLiveSessionViewModel = ViewModelProvider(this, viewModelFactory).get(
            LiveSessionViewModel::class.java
        )
        binding?.setViewModel(mLiveSessionViewModel)
        binding?.lifecycleOwner = this
        getIntentData()
        initViews()
        setObservers()
        initEventListeners()
        initChat()
        // Only tutors get the projection manager.
        if (isTutor) {
            mediaProjectionManager =
                getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        }
        mLiveSessionViewModel.initSession()
        observeJoinSession()
        mLiveSessionViewModel.loadSessionData()
        observeMuteNotification()
        observeChatCount()
        observePolls()
    }

    override fun onDestroy() {
        // The room is left only when not already leaving, with no active poll and not already
        // left.
        if (!isAudioEnabled && !isPollActive) {
            if (!mLiveSessionViewModel.hasLeftSession()) leaveRoom()

        }
        mLiveSessionViewModel.setActivityDestroyed(true)
        // Disposed after the leave, so later adds would be disposed at once.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        AppLogger.e("@@LiveSessionActivity", "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}")


        // The handling runs on the main dispatcher: the error is reported and shown in the network
        // overlay.
        lifecycleScope.launch(Dispatchers.Main) {
            handleErrorCoroutine(error)
        }
    }

    override fun onJoin(room: HMSRoom) {
        AppLogger.d("@@LiveSessionActivity", "onJoin: ")
        // hasJoined is cleared and the session details reload on every join.
        hasJoined = false
        refreshSessionDetails()
        if (isTutor) {
            // The HLS recording config comes from the join response's recording flags, both false
            // when the response is missing, with the meeting URL as the only variant.
            val hasVideo =
                mLiveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.video
                    ?: false
            val hasHls =
                mLiveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.hls
                    ?: false
            val storage =
                HMSHlsRecordingConfig(hasVideo, hasHls)

                    val url = mLiveSessionViewModel.getMeetingUrl()
                    val lst = listOf<HMSHLSMeetingURLVariant>(
                        HMSHLSMeetingURLVariant(
                            url
                        )
                    )

                    val hlsConfig = HMSHLSConfig(
                        lst,
                        storage
                    )
                    mLiveSessionViewModel.setHlsConfig(
                        hlsConfig
                    )



            HmsManager.getHmsSdk()?.startHLSStreaming(
                mLiveSessionViewModel.getHlsConfig(),
                object : HMSActionResultListener {
                    override fun onError(error: HMSException) {
                        AppLogger.e("@@LiveSessionActivity", "onJoin: startHLSStreaming; error: ${error.message} ")
                        reportHmsError(
                            error,
                            HmsErrorCode.HMS_ERR_START_HLS_STREAM
                        )
                    }

                    override fun onSuccess() {
                        AppLogger.d("@@LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                        showCustomToastMessage(getString(R.string.your_live_session_is_starting_soon), null)
                        AppLogger.d("@@LiveSessionActivity", "onSuccess: roomId: ${HmsManager.getHmsSdk()?.room?.roomId}")
                    }
                })

            // In the tutor branch this reduces to isCameraOn or isAutoExit: a tutor after a stage
            // reset, or an auto exit, calls rejoinHMSSession (which acts only on auto exit);
            // otherwise the session start is requested.
            if ((isTutor && isCameraOn) || (!isTutor && hasPendingRefresh) || isAutoExit) {
                rejoinHMSSession()
            } else callStartSession()
            isCameraOn = false
            isAutoExit = false
            updateControls()
            if (!ViewUtils.isEmpty(sessionId)) {
                mLiveSessionViewModel.updateTutorState(isHandRaised, audioOn)
            }
        } else {
            hasPendingRefresh = false
            isAutoExit = false

            // Fetch the tutor ID
            HmsManager.getHmsSdk()?.peers
                ?.filterNot { it.hmsRole.name.equals("student", ignoreCase = true) }
                ?.getOrNull(0)
                ?.let { checkTutorMetaData(it.metadata) }

            HmsManager.getHmsSdk()?.peers
                ?.filterNot { it.hmsRole.name.equals("studentwebrtc", ignoreCase = true) }
                ?.getOrNull(0)
                ?.let { checkTutorMetaData(it.metadata) }

           // A student rejoining after a drop is muted and has the hand raise reset.
           if(mLiveSessionViewModel.isReconnecting()){
                AppLogger.d("@@LiveSessionActivity", "onJoin: student disconnect case on webrtc; pid: ${HmsManager.getHmsSdk()?.localPeer?.peerID}")
                resetStudentState()
               postDelayedIfAlive({
                   mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                   mLiveSessionViewModel.setHandRaised(false)
               }, 0)
           }
        }
        updateParticipants()
    }

     override fun onMessageReceived(message: HMSMessage) {
        AppLogger.d("@@LiveSessionActivity", "onMessageReceived: type: ${message.type}; message:${message.message}")
        when (message.type) {
            "chat".uppercase() -> {
                if (ViewUtils.isFalse(message.sender?.isLocal)) {
                    DateUtils.formatTime(Date().time, DateUtils.DISPLAY_FORMAT).orEmpty().let { displayDate ->
                        val chatMsg = Gson().fromJson(message.message, SendNewMessage::class.java)
                        if ((ChatCountManager.instance.chatDisabledFlag.get() || !mLiveSessionViewModel.isChatEnabled() && mLiveSessionViewModel.isTutorOnlyChat())
                            && (message.sender?.hmsRole?.name != "tutor")
                        )
                            return
                        mLiveSessionViewModel.addChatMessage(chatMsg)
                        ChatCountManager
                            .instance
                            .addMessage(
                                Messages(
                                    chatMsg.user.name,
                                    chatMsg.message,
                                    displayDate,
                                    MessageType.INCOMING_MESSAGE.ordinal,
                                    chatMsg.user.id.toString(),
                                    false,
                                    chatMsg.user.imageUrl,
                                    (message.sender?.hmsRole?.name == "tutor")
                                )
                            )
                    }
                }
            }


            "poll_created".uppercase(Locale.getDefault()) -> {
                // A created poll is parsed and sent on the event bus.
                ChatCountManager.instance.getEventBus().send(
                    PollCreatedEvent(
                        Gson().fromJson(
                            message.message,
                            CreatedPollData::class.java
                        )
                    )
                )
            }
            "POLL_RESULT" -> {}
            "TUTOR_MIC_MUTED" -> {
                // The tutor's mic and video messages reach only students.
                if (!isTutor) ChatCountManager.instance.getEventBus().send(MicMutedTutorEvent())
            }

            "TUTOR_MIC_UNMUTED" -> {
                if (!isTutor) ChatCountManager.instance.getEventBus().send(ChatMessageModel())
            }

            "TUTOR_VIDEO_ENABLED" -> {
                if (!isTutor) ChatCountManager.instance.getEventBus().send(TutorVideoEnabledEvent())
            }

            "TUTOR_VIDEO_DISABLED" -> {
                if (!isTutor) ChatCountManager.instance.getEventBus().send(TutorVideoDisabledEvent())
            }

            "CHAT_ENABLED",
            "CHAT_DISABLED" -> if (!isTutor) updateChat(message.type == "CHAT_ENABLED")

            "POLL_SUBMITTED" -> if (isTutor) HmsManager.addPollAnswer(Gson().fromJson(message.message, SubmitPollData::class.java))

            "END_LIVE_SESSION" -> {
                if (!isTutor) ChatCountManager.instance.getEventBus().send(EndSessionEvent())
            }

            "HR_REQ_REJ" -> {
                AppLogger.d("@@LiveSessionActivity", "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}")
                val handRaiseMessage = Gson().fromJson(message.message, HandRaiseMessage::class.java)
                if (!isTutor) {
                    AppLogger.d("@@LiveSessionActivity", "Constants.HR_REQ_REJ: ${handRaiseMessage.userId},   ${dataManager.getUserId()}")
                    // Only the student whose id matches gets the denial; the userId must be
                    // present and numeric.
                    if (handRaiseMessage.userId!!.toInt() == dataManager.getUserId()) {
                        postDelayedIfAlive({
                        showCustomToastMessage(
                            getString(R.string.handraise_denied),
                            R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                            mLiveSessionViewModel.setHandRaised(false)
                        }, 0)
                        mLiveSessionViewModel.sendHandRaiseState(HandRaiseState.HR_NONE)
                    }
                }
            }

            "STUDENT_MIC_UNMUTED" -> {
                if (isTutor) showCustomToastMessage(
                    getString(R.string.student_unmuted_the_mic),
                    R.drawable.ic_new_microphone_toast_on
                )
            }

            "STUDENT_MIC_MUTED" -> {
                if (isTutor) showCustomToastMessage(
                    getString(R.string.student_muted_the_mic),
                    R.drawable.ic_new_microphone_toast_off
                )
            }

            "SESSION_METADATA_UPDATED" -> {
                // Session metadata changes reload the details at once.
                refreshSessionDetails(0)
            }
        }
    }

    private var isHlsPlaying = false

    // Handles HMS peer updates (join, leave, metadata change and role change)
    // and the hand-raise and tutor state they drive.
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: type : ${type.name}; name: ${peer.name}; role: ${peer.hmsRole.name}")

        when (type) {
            HMSPeerUpdate.PEER_LEFT -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: ${peer.name}; cid: ${peer.customerUserID}; pid: ${peer.peerID}")
                // Peers without a customer user id are ignored.
                if (!ViewUtils.isValid(peer.customerUserID)) return

                // The three student roles count as 1; any other role, the tutor included, counts
                // as 0.
                val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")

                if ((isTutor && userTypeEvent == 1) || !isTutor) {
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; ${peer.customerUserID}; ${peer.getPeerID()};")

                    val participantToRemove = ChatCountManager.instance.participants.filter { it.hmsPeer?.peerID == peer.getPeerID() }.firstOrNull()
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${participantToRemove?.name}")

                    // A tutor records a student who left only when it knew them; a student records
                    // every departure.
                    if ((isTutor && participantToRemove != null) || !isTutor) {
                        participantToRemove?.studentMetaData?.handraiseStatus?.let {
                            if (it == HandRaiseState.HR_ACC.name) {
                                participantsViewModel.setHandRaiseAccepted(false)
                            }
                        }
                        ChatCountManager.instance.addEvent(
                            Events(peer.customerUserID.toString(), peer.getPeerID(), "", 0, false, userTypeEvent, peer.name, "")
                        )
                    }
                }

                // A student whose tutor left gets the network error.
                if (userTypeEvent == 0 && !isTutor) {
                    // The tutor has left the session
                    lifecycleScope.launch(Dispatchers.Main) {
                        showNetworkErrorMessage(getString(R.string.network_issue_tutor_end_error))
                    }
                }

                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                // For handling tutor disconnection in hand raise session
                if (!isTutor) {
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                    if (peer.hmsRole.name == "tutor") {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                        // A student speaking on stage when the tutor leaves has the raise
                        // withdrawn.
                        if (HmsManager.getHmsSdk()?.getLocalPeer()?.hmsRole?.name == "studenthandraise") {
                            AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ_ACC_WITHDRAW)
                            mLiveSessionViewModel.setHandRaiseVisible(false)
                            mLiveSessionViewModel.resetHandRaiseState(HandRaiseState.HR_NONE)
                        }
                    }
                } else {
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                    if (peer.hmsRole.name == "studenthandraise") {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")
                    }
                }
            }
            HMSPeerUpdate.PEER_JOINED -> {
                if (ViewUtils.isValid(peer.customerUserID)) {
                    val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0

                    ChatCountManager.getInstance().refreshParticipants()
                    
                    // A student sees connected and has the poll restored when the tutor joins.
                    if (userTypeEvent == 0 && !isTutor) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            if(mLiveSessionViewModel.isConnected()){
                                setStatusText(getString(R.string.connected))
                                refreshPollState()
                            }
                        }
                    }

                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        handlePeerJoined(userTypeEvent, peer)
                    }

                    // A tutor's metadata is read once, while the view model has not seen the tutor
                    // connected.
                    if (userTypeEvent == 0 && !isTutor) {
                        // For tutor already joined while joining status update
                        if (ViewUtils.isValid(peer.metadata)) {
                            AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: ${peer.metadata}")
                            if(!mLiveSessionViewModel.isTutorConnected()) {
                                checkTutorMetaData(peer.metadata)
                                updateStudentRaiseHandStatus(peer.metadata)
                            }
                        }
                    }
                }
            }
            HMSPeerUpdate.METADATA_CHANGED -> {
                val metaData = peer.metadata
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED; metaData: $metaData")
                if (isTutor) {
                    // A tutor parses the student's metadata and stores it on the matching
                    // participant.
                    val gson = GsonBuilder().create()
                    val data: HmsStudentMetaData? = gson.fromJson(metaData, HmsStudentMetaData::class.java)
                    if (data != null) {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${ChatCountManager.instance.participants.size}")
                        if (ChatCountManager.instance.participants.size > 0) {
                            ChatCountManager.instance.participants.forEach { participant ->
                                if (peer.customerUserID == participant.hmsUniqueID) {
                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${data.handraiseStatus}")
                                    participant.studentMetaData = data

                                    // A withdrawal after acceptance moves the student back to the
                                    // view model's peer role.
                                    if (data.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name) {
                                        val role = mLiveSessionViewModel.getPeerRole()
                                        HmsManager.getHmsSdk()?.changeRoleOfPeer(peer, role!!, true, object : HMSActionResultListener {
                                            override fun onSuccess() {
                                                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: role changed for ${participant.name}")
                                            }

                                            override fun onError(error: HMSException) {
                                                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: role change failed: ${error.message}")
                                            }
                                        })
                                    } else if (data.handraiseStatus == HandRaiseState.HR_REQ.name) {
                                        if (isTutor) {
                                            val message = String.format(getString(R.string.has_sent_hand_raise), peer.name)
                                            showCustomToastMessage(message, R.drawable.ic_new_hand_raise_message)

                                            // A new request shows the notification icon when the
                                            // participants panel is not open, and plays the sound
                                            // when notifications and sound are on.
                                            if(!participantsViewModel.isAdded()) {
                                                postDelayedIfAlive({
                                                    binding?.ivHandRaiseNotification?.let { view ->
                                                        Glide.with(this@LiveSessionActivity).load(R.drawable.ic_new_hand_raise_yellow).into(view)
                                                    }
                                                    binding?.ivHandRaiseNotification?.let { view ->
                                                        ViewUtils.show(view)
                                                    }
                                                }, 0L)
                                            }

                                            if (mLiveSessionViewModel.isNotificationAllowed()) {
                                                if (mLiveSessionViewModel.isSoundEnabled()) {
                                                    MediaPlayer.create(this, R.raw.hand_raise_notication_sound).start()
                                                }
                                            }
                                        }
                                    } else if (data.handraiseStatus == HandRaiseState.HR_REQ_WITHDRAW.name) {
                                        postDelayedIfAlive({
                                            binding?.ivHandRaiseNotification?.let { view ->
                                                ViewUtils.hide(view)
                                            }
                                        }, 0L)
                                    }
                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                } else if (peer.hmsRole.name == "tutor") {
                    // A student reads the tutor's metadata for chat, hand raise and poll results.
                    val gson = GsonBuilder().create()
                    val data = gson.fromJson(metaData, HMSMetaData::class.java)
                    data.chatStatus?.let { updateChat(it != "CHAT_DISABLED") }
                    // Disabling acts only if hand raise was on; enabling only if it was off, and
                    // the icon shows only for a non-selected student with sound on and the bottom
                    // sheet visible.
                    if (data.isHandraiseEnable == "HANDRAISE_DISABLED") {
                        if (mLiveSessionViewModel.isHandRaiseEnabled() || mLiveSessionViewModel.isHandRaiseAllowed()) {
                            mLiveSessionViewModel.setHandRaiseEnabled(false)
                            mLiveSessionViewModel.setHandRaiseFeatureEnabled(false); mLiveSessionViewModel.setHandRaiseAllowed(false); mLiveSessionViewModel.setAllowHandraise(false)
                            val message = getString(R.string.tutor_has_disabled_handraise)
                            showCustomToastMessage(message, R.drawable.ic_new_hand_raise_message)
                        }
                    } else if (data.isHandraiseEnable == "HANDRAISE_ENABLED") {
                        if (!mLiveSessionViewModel.isHandRaiseEnabled()) {
                            mLiveSessionViewModel.setHandRaiseEnabled(true)
                            mLiveSessionViewModel.setHandRaiseFeatureEnabled(true)
                            if(!mLiveSessionViewModel.isSelectedParticipant(dataManager.getUserId().toString())){
                                if (mLiveSessionViewModel.isSoundEnabled()) {
                                    if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                        postDelayedIfAlive({
                                            val isBottomShetShowing = binding?.layoutBottomSheet?.let { bottomSheet ->
                                                bottomSheet.visibility == View.VISIBLE
                                            } ?: false
                                            if (isBottomShetShowing) {
                                                binding?.ivHandRaise?.let {
                                                    ViewUtils.show(it)
                                                }
                                            }
                                        }, 0L)
                                    }
                                }
                            }
                        }
                    }

                    data.pollResults?.let { loadPollResults(it) }
                }
            }
            HMSPeerUpdate.ROLE_CHANGED -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")
                // Updating hand raise status on student end
                val data = GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)

                // A student reverted to a normal role has the raise reset (with a toast on
                // rejection) and the speaking view removed unless another raise is pending.
                if (!isTutor) {
                    if ((peer.hmsRole.name == "student" || peer.hmsRole.name == "studentwebrtc") && peer.isLocal) {
                        val handraiseStatus = data?.handraiseStatus
                        if (handraiseStatus == HandRaiseState.HR_ACC.name || handraiseStatus == HandRaiseState.HR_REQ.name || handraiseStatus == HandRaiseState.HR_REQ_WITHDRAW.name || handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name) {
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                        } else if (handraiseStatus == HandRaiseState.HR_REQ_REJ.name) {
                            val message = getString(R.string.tutor_reject_your_handraise)
                            showCustomToastMessage(message, R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                        }

                        mLiveSessionViewModel.resetHandRaiseState(HandRaiseState.HR_NONE)
                        mLiveSessionViewModel.setHandRaiseVisible(false)
                        if (!mLiveSessionViewModel.hasPendingHandRaise()) {
                            mLiveSessionViewModel.clearPendingRequest(null)
                            hideHandRaiseView()
                        } else {
                            updateHandRaiseView()
                        }
                    } else if (peer.isLocal && peer.hmsRole.name == "studenthandraise") {
                        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_ACC)
                        val message = getString(R.string.tutor_accepted_your_handraise)
                        showCustomToastMessage(message, R.drawable.ic_new_hand_raise_message)
                        showHandRaiseView()
                    } else {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun onReconnected() {
        super.onReconnected()
        AppLogger.d("@@LiveSessionActivity", "onReconnected: ")
        // After reconnecting, the metadata is fetched, the event subscriptions restarted and poll
        // state restored.
        fetchStudentSessionMetaData(0L)
        restartStreamSubscriptions()
        refreshSessionMetaData()
        if (snackbar?.isShown == true && courseName == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }
        // A tutor's tracks are unmuted again unless muted by choice.
        if (isTutor) {
            if (!isVideoMuted) {
                HmsManager.getHmsSdk()?.localPeer?.videoTrack?.setMute(false)
            }
            if (!isMuted) {
                HmsManager.getHmsSdk()?.localPeer?.audioTrack?.setMute(false)
            }
        }
    }

    override fun onReconnecting(error: HMSException) {
        AppLogger.d("@@LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        AppLogger.e("@@LiveSessionActivity", "onReconnecting: error: ${error.description}")
        reportHmsError(error, HmsErrorCode.HMS_ERR_EVENT_RECONN)
    }

    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        AppLogger.d(
            "onRemovedFromRoom",
            "${notification.reason} ${notification.peerWhoRemoved} ${notification.roomWasEnded}"
        )
        // The error shows after 1000 ms on the main dispatcher, with code 101 in its text.
        lifecycleScope.launch(Dispatchers.Main) {
            setJoined(this@LiveSessionActivity, true)
            val endMessage = getString(R.string.label_ended_live_error, "101")
            delay(1000)
            mLiveSessionViewModel.showErrorMessage(endMessage)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Any permission that needs a rationale finishes with the required-permission toast,
            // and any still denied with the settings toast. An empty result, as after a cancelled
            // request, does nothing.
            16 -> {
                var isAccepted = false
                for (permission in permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            permission
                        )
                    ) {
                        finishWithRequiredPermissionError()
                        return
                    } else if (!hasPermission(permission)) {
                        finishWithSettingsPermissionError()
                        return
                    } else {
                        isAccepted = true
                    }
                }
                // Granted, the tracks follow the stored mute flags and the network is watched.
                if (isAccepted) {
                    enableMediaTracks()
                    observeInternetConnection()
                }
            }
        }
    }

    override fun onResume() {
        AppLogger.d("@@LiveSessionActivity", "onResume: ")

        r.a.a.c().b().onEach { isConnected ->
            mLiveSessionViewModel.setInternetListening(true)
            requireFromMethod(2, "observeInternetConnectivity")
            mLiveSessionViewModel.getLiveSessionState().let { state ->

                if (state?.isInternetAvailable == false) {
                    if (!mLiveSessionViewModel.isStreamActive()) {
                        mLiveSessionViewModel.setReconnecting(true)
                        mLiveSessionViewModel.getLiveSessionState()?.internetLiveData?.postValue(isConnected)
                        requireFromMethod(3, "observeInternetConnectivity")
                    }
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))

        r.a.a.c().d(applicationContext).onEach {
            requireFromMethod(4, "observeNetworkConnectivity")
            mLiveSessionViewModel.getLiveSessionState().let { state ->

                if (state?.isNetworkAvailable == false) {
                    // When the network is down and no stream is active, the value is posted to the
                    // network live data.
                    if (!mLiveSessionViewModel.isStreamActive()) {
                        mLiveSessionViewModel.getLiveSessionState()?.networkLiveData?.postValue(it.a())
                        requireFromMethod(5, "observeNetworkConnectivity")
                    }
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))

        // The first resume only sets the flag and returns.
        if (isFirstResume) {
            isFirstResume = false
            super.onResume()
            return
        }

        val isOngoing = mLiveSessionViewModel.isOnGoingSession()
        if (isOngoing) {
            // A tutor's controls show again, the auto-hide is scheduled after the tour once HLS is
            // ready, and unmuted media is turned off.
            if (isTutor) {
                binding?.layoutControls?.root?.visibility = View.VISIBLE
                binding?.layoutControls?.root?.invalidate()
                if (isMicMuted) {
                    if (mLiveSessionViewModel.isHlsReady()) {
                        hideVideoBottomTopViews()
                    }
                }
                if (!isVideoMuted) HmsManager.setLocalVideoEnabled(false)
                if (!isMuted) HmsManager.setMicEnabled(false)
            } else {
                // A student not already joined gets a new player.
                if (!mLiveSessionViewModel.isAlreadyJoined()) {
                    postDelayedIfAlive({ restartExoPlayer() }, 0L)
                    isExoRestarting = false
                    isHandraiseEnabled = false
                }
            }
        }
        // The observers are added again and the HLS view is marked usable.
        setObservers()
        isHlsDisposed = false

        super.onResume()
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        AppLogger.d("@@LiveSessionActivity", "onRoleChangeRequest: ")
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        AppLogger.d(
            "@@LiveSessionActivity",
            "onRoomUpdate: roomName: ${hmsRoom.name} type: $type; isExistingSession: $sessionToken"
        )
        var streamUrl: String?

        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED) {
            if (hlsUrl.isNullOrEmpty()) {
                streamUrl = HmsManager.getHmsSdk()?.room?.hlsStreamingState?.variants?.firstOrNull()?.hlsStreamUrl
                AppLogger.d("@@LiveSessionActivity", "onRoomUpdate: url: ${streamUrl}")
                streamUrl?.let { url ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        refreshHlsState()
                    }
                    if (!isTutor) {
                        // Without fallback, a student asks for a signed URL and plays it, or the
                        // original when the answer has none; a failed request plays the original
                        // and is reported.
                        if (!mLiveSessionViewModel.isHlsFallback()) {
                            try {
                                var signedUrl: String
                                lifecycleScope.launch(Dispatchers.Main) {
                                    mLiveSessionViewModel.getStreamUrlLiveData().observe(
                                        this@LiveSessionActivity,
                                        Observer<HmsStreamUrlResponse> {
                                            signedUrl = it?.data ?: url
                                            if (signedUrl.isNotEmpty()) startPlayback(signedUrl)
                                            else startPlayback(url)
                                        })
                                }
                                mLiveSessionViewModel.requestStreamUrl(classId.toString(), url)
                            } catch (e: Exception) {
                                startPlayback(url)
                                reportErrorEvent(
                                    e,
                                    HmsErrorCode.API_ERR,
                                    "streamUrl api error",
                                )
                            }
                        } else {
                            // With fallback the placeholder shows instead of the stream.
                            mLiveSessionViewModel.setFallbackActive(true)
                            showHlsFallback()
                        }
                        startFloatingAnimation()
                    }
                }
            }
        }
    }

    override fun onStart() {
        AppLogger.d("@@LiveSessionActivity", "onStart")
        super.onStart()
        // An ended session opens the end screen; otherwise tutors check permissions and students
        // check blocked apps.
        if (isSessionEnded) {
            openSessionEndedScreen()
            return
        }
        if (isTutor) checkPermission()
        else checkSecurePackages()
    }

    var isPollEnabled = false
    var isNoGushEnabled: Int = 1
    var isJoinedPath: Boolean = false

    override fun onStop() {
        // Unless leaving, a tutor turns off mic and camera while the session runs, and a student
        // stops the player (its position is saved).
        if (!isAudioEnabled) {
            if (isTutor) {
                if (!getViewModel(this).isSessionEnded()) {
                    HmsManager.setMicEnabled(false)
                    HmsManager.setLocalVideoEnabled(false)
                }
            } else {
                stopExoplayer()
            }
        }
        super.onStop()
    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        AppLogger.d(
            "@@LiveSessionActivity",
            "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}"
        )

        if (isTutor) {
            // First participant whose HMS id matches the peer, if any
            var hmsRoom: RoomParticipants? = null
            // The first participant with the peer's customer id, if any.
            ChatCountManager.getInstance().getParticipants().forEach {
                if (hmsRoom == null && peer.customerUserID == it.hmsUniqueID) {
                    hmsRoom = it
                }
            }
            when (type) {
                // Mute changes update the participant's muted flag in the view model.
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
                    AppLogger.d("@@LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")
                    // The tutor's own regular track is stored and drawn into the surface view.
                    if (peer is HMSLocalPeer && track.source == "regular") {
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
            // Students handle track updates on a posted action.
            postDelayedIfAlive({
                onStudentTrackUpdate(type, peer, track)
            }, 0)

        }
    }

    fun doAntMediaTask() {
        AppLogger.d("@@LiveSessionActivity", "doAntMediaTask: ")
        // The task starts only when neither done nor running, so initSession runs once.
        if (!getViewModel(this).isAntMediaTaskDone()) {
            if (!getViewModel(this).isAntMediaTaskRunning()) {
                initSession()
                getViewModel(this).setAntMediaTaskRunning(true)
            }
        }
    }

    fun observeInternetConnection() {
        AppLogger.d("@@LiveSessionActivity", "observeInternetConnection: ")
        // Every connected value starts or resumes the session.
        getViewModel(this).getNetworkMonitor()?.connectivity?.observe(this) { isConnected ->
            onInternetStateChanged(this, isConnected); if (isConnected) initiateSession()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setClickListeners() {
        AppLogger.d("@@LiveSessionActivity", "setClickListeners: ")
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
                // A double tap toggles the aspect only with the overlay and bottom panel hidden.
                override fun onDoubleTap(e: MotionEvent?): Boolean {
                    AppLogger.d("@@LiveSessionActivity", "onDoubleTap: ${e?.action}")
                    if (getBinding(this@LiveSessionActivity)?.flOverlay?.visibility == View.GONE && getBinding(
                            this@LiveSessionActivity
                        )?.layoutBottomPanel?.visibility == View.GONE
                    ) {
                        toggleAspectRatio()
                    }
                    return true
                }

                // A single tap schedules the auto-hide and closes the keyboard.
                override fun onSingleTapUp(e: MotionEvent?): Boolean {
                    AppLogger.d("@@LiveSessionActivity", "onSingleTapUp: ")
                    resetUi(this@LiveSessionActivity)
                    this@LiveSessionActivity.hideKeyboard()
                    return super.onSingleTapUp(e)
                }
            })

        binding?.flVideoContainer?.setOnTouchListener { view, event ->
            onGestureTouch(gdGesture, view, event)
        }
    }

    fun endSessionForAll() {
        val hmsSdk: HMSSDK? = HmsManager.getHmsSdk()
        // The room ends for everyone and is locked.
        hmsSdk?.endRoom(
            "Tutor ended session! Thanks for coming!",
            true,
            object : HMSActionResultListener {
                override fun onError(error: HMSException) {
                    AppLogger.e("@@LiveSessionActivity", "endRoom: Error: $error")
                    // On failure the loader hides and the activity stays.
                    hideLiveClassStudentLoader()
                }

                override fun onSuccess() {
                    // On success the surface is released when the video was on, and the activity
                    // finishes.
                    if (!isVideoMuted) {
                        getBinding(this@LiveSessionActivity)?.surfaceView?.let {
                            getLocalVideoTrack(this@LiveSessionActivity)?.removeSink(it)
                        }
                        getBinding(this@LiveSessionActivity)?.surfaceView?.release()
                    }
                    finish()
                }
            })
    }

    fun startSessionIfNeeded() {
        // The session is prepared and started once.
        if (!getViewModel(this).isSessionStarted()) {
            getViewModel(this).prepareSession()
            getViewModel(this).startSession()
        }
    }

    fun showMicStatus() {
        // The mic control shows, with the on icon and clickable, only while the session runs and
        // the mic is on.
        if (!getViewModel(this).isSessionEnded()) {
            if (getViewModel(this).isMicEnabled()) {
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
        AppLogger.d("@@LiveSessionActivity", "endLiveSession: ")
        showLiveClassLoader()
        // As the quit dialog's end: the room ends for everyone before the class ends on the backend.
        releaseSessionResources()
        // Mode 1 ends by entity name without waiting for a response; other modes wait for the end
        // response before finishing.
        if (dataManager.getLiveClassMode() == 1) {
            getViewModel(this).endLiveClassByEntity(
                EndLiveClassRequest(
                    paramList.entityName,
                    classId
                )
            )
        } else {
            getViewModel(this).getEndLiveClassResponse().observe(this) { response ->
                onEndLiveSessionSuccess(response)
            }
            getViewModel(this).endLiveClass(classId, null, agoraFlag)
        }
    }

    fun initSurfaceView() {
        AppLogger.d("@@LiveSessionActivity", "initSurfaceView: ")
        // Fill scaling is stored in the view model; a tutor facing 1 is mirrored.
        binding?.surfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        getViewModel(this).setScalingType("SCALE_ASPECT_FILL")
        if (isTutor && getViewModel(this).getCameraFacing() == 1) {
            binding?.surfaceView?.setMirror(true)
        }
        binding?.surfaceView?.init(SharedEglContext.context, null)
    }

    fun observeInternetFlowNotWorkingDialog() {
        AppLogger.d("@@LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")
        // The network-failed dialog is built once.
        if (fallbackAlertDialog == null) {
            requireFromMethod(6, "initialiseFallbackAlertDialog")
            fallbackAlertDialog = createNetworkErrorDialog()
        }
        getViewModel(this).getInternetFlowWorking().observe(this) { isInternetWorking ->
            onInternetFlowNotWorking(isInternetWorking?.not())
        }
    }

    fun setDefaultParticipantCountForTutor() {
        // A tutor sees a formatted count of 1 when counts are on.
        if (getViewModel(this).isParticipantCountEnabled() && isTutor) {
            AppLogger.d("@@LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            binding?.controls?.tvParticipantCount?.text = getViewModel(this@LiveSessionActivity).formatCount(
                1,
                1
            )
        }
    }

    fun showOnUiThread(message: String?) {
        runOnUiThread {
            // A null message shows nothing.
            message?.let { showSnackbar(it) }
        }
    }

    fun initViews() {
        AppLogger.d("@@LiveSessionActivity", "initViews: ")
        setupSeekBar()
        setVideoRoundCorners(true)
        showControlsForRole()
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSourceFactory {
        // Both arguments of these factory setters are dropped, and a new default factory is
        // returned.
        return DefaultMediaSourceFactory(this)
    }

    fun fetchStudentSessionMetaData(delayMillis: Long) {
        // Only non-tutor sessions fetch metadata; the fetch flag is cleared either way.
        if (!mLiveSessionViewModel.isTutorSession()) {
            AppLogger.d("@@LiveSessionActivity", "fetchSessionMetaDataForStudent: ")
            postDelayedIfAlive({
                HmsManager.fetchMetaData(FetchMetaDataCallback(this@LiveSessionActivity))
            }, delayMillis)
        }
        mLiveSessionViewModel.setShouldFetchMetaData(false)
    }

    fun initWebRtc() {
        AppLogger.d("@@LiveSessionActivity", "initWebRtc: ")
        // WebRTC is set up once.
        if (mLiveSessionViewModel.isWebRtcInitialised()) return
        if (mLiveSessionViewModel.isStudentInWebRtc()) return
        AppLogger.d("@@LiveSessionActivity", "initWebRtc: isStudentInWebRtc: false")
        connectToWebRtc()
        mLiveSessionViewModel.setWebRtcInitialised(true)
        mLiveSessionViewModel.setStudentInWebRtc(true)
    }

    fun observeViewModel() {
        // Non-tutors watch the poll count, hand-raise clicks and metadata; everyone watches live
        // data events.
        if (!mLiveSessionViewModel.isTutorUser()) {
            mLiveSessionViewModel.pollCountVisibility().observe(this@LiveSessionActivity, this::onPollCountUpdated)
            mLiveSessionViewModel.handRaiseChanged().observe(this@LiveSessionActivity, this::onHandRaiseClicked)
            mLiveSessionViewModel.hmsMetaData().observe(this@LiveSessionActivity, this::onHmsMetaDataReceived)
        }
        mLiveSessionViewModel.liveDataEvent().observe(this@LiveSessionActivity, this::onLiveDataEvent)
    }

    fun updateLeaveButtonText() {
        // Tutors see end live, students leave.
        binding?.layoutControls?.tvLeave?.text = if (isTutor) getString(R.string.end_live) else getString(R.string.leave)
    }

    fun showEndSessionDialog() {
        val dialog = ConfirmDialogFragment.newInstance(
            getString(R.string.end_session), getString(R.string.continue_session),
            getString(R.string.no_attendees_warning), getString(R.string.no_attendees_have_joined_your_live_session)
        )
        // The dialog reads its first text (end_session) as the cancel button and its second
        // (continue_session) as the confirm button.
        dialog.setListener(object : DialogActionListener {
            override fun onNegativeClick() {
                endLiveSession()
                dialog.dismiss()
            }

            override fun onPositiveClick() {
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.no_attendees_warning))
    }

    fun createAlertDialog(): AlertDialog = AlertDialog.Builder(this)
        .setPositiveButton("OK") { dialog, which ->
            onExitDialogConfirm(dialog, which)
        }
        .setCancelable(false)
        .create()

    fun applySessionData(it: ExistingData) {
        // The expected duration feeds the session clock's end; isWeb 1 gives fill resizing,
        // isSchedule 1 marks a scheduled session.
        endTimeMillis = it.expectedDuration
        bufferedPositionMs = endTimeMillis + 300L
        isAudioMuted = it.isWeb == 1
        isScheduled = it.isSchedule == 1
        roomTitle = it.title
        batchCode = it.batchCode
        sessionType = it.type
        mLiveSessionViewModel.setLocalLogEnabled(it.isLocalLogEnabled)
        if (it.streamKey != null) mLiveSessionViewModel.setStreamKey(it.streamKey)


        if (roomTitle != "") {
            binding?.layoutControls?.tvTitle?.text = roomTitle

        }
        mLiveSessionViewModel.onExistingSessionLoaded()
    }

    fun showSideMenuFragment(fragment: Fragment) {
        AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: ")
        // A hidden container shows the fragment; a visible one is closed, so the same tap toggles
        // it.
        if (binding?.fragmentContainer?.visibility == View.GONE) {
            AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: showing fragment")
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
            binding?.fragmentContainer?.let { ViewUtils.show(it) }
            binding?.layoutLiveSessionPortraitMenu?.root?.let { ViewUtils.show(it) }
        } else {
            AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            disposeSideMenu()
        }
        // The orientation layout is reapplied for the current orientation.
        handleOrientationChanges(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    fun setFitScreenView() {
        AppLogger.d("@@LiveSessionActivity", "setFitScreenView: ")
        binding?.clVideoLayout?.let { ViewUtils.show(it) }
        refreshVideoView()
        binding?.layoutControls?.root?.let { ViewUtils.show(it) }
        // The video frame sits inside the parent with 16 dp margins and the maximize icon.
        binding?.layoutControls?.ivScreenToggle?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_maximize, null))
        val margin = 16f.dpToPx(this).toInt()
        binding?.flVideoFrame?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = binding?.clParent?.id!!
            params.endToStart = binding?.clVideoLayout?.id!!
            params.topToTop = binding?.clParent?.id!!
            params.bottomToBottom = binding?.clParent?.id!!

            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

            params.marginStart = margin
            params.marginEnd = margin
            params.topMargin = margin
            params.bottomMargin = margin

            it.layoutParams = params
        }
        binding?.flVideoFrame?.setBackgroundResource(R.drawable.less_rounded_corners)
        val scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        mLiveSessionViewModel.setScalingType(scalingType.name)
        binding?.surfaceViewRenderer?.let { surfaceViewRenderer ->
            surfaceViewRenderer.setScalingType(scalingType)
        }
    }

    @SuppressLint("WrongConstant")
    fun showSnackbar(message: String, duration: Int = Snackbar.LENGTH_LONG, type: Int = 0) {
        // The snackbar is built on a posted action and its text recorded in courseName.
        postDelayedIfAlive({
            courseName = message
            binding?.layoutControls?.root?.visibility = View.VISIBLE
            snackbar = Snackbar.make(findViewById<View>(R.id.flSnackbarParent), message, duration)
            snackbar?.addCallback(SnackbarDismissCallback(this))
            // Type sets the tint: disconnected red, connected green, timer or 0 sky blue, tutor
            // disconnected gray.
            when (type) {
                MessageType.NETWORK_DISCONNECTED.ordinal -> snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_FF4C4C))
                MessageType.NETWORK_CONNECTED.ordinal -> snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_34C176))
                MessageType.SESSION_TIMER_UPDATE.ordinal, 0 -> snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.colorSkyBlue))
                MessageType.TUTOR_NETWORK_DISCONNECTED.ordinal -> snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.gray_dark))
            }
            val params: FrameLayout.LayoutParams
            when (type) {
                // These types are full width and centered, lifted -190 px for tutors and -250 px
                // for students; any other type is sky blue, wraps its content and sits at the
                // bottom.
                MessageType.NETWORK_DISCONNECTED.ordinal,
                MessageType.NETWORK_CONNECTED.ordinal,
                MessageType.SESSION_TIMER_UPDATE.ordinal,
                MessageType.TUTOR_NETWORK_DISCONNECTED.ordinal,
                0 -> {
                    params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    val textView = snackbar?.view?.findViewById<View>(R.id.snackbar_text) as TextView

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    } else {
                        textView.gravity = Gravity.CENTER_HORIZONTAL
                    }
                    val textSize = resources.getDimensionPixelSize(R.dimen._5ssp).toFloat()
                    textView.textSize = textSize
                    params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    if (isTutorMode()) {
                        snackbar?.view?.translationY = -190F
                    } else {
                        snackbar?.view?.translationY = -250F
                    }
                }
                else -> {
                    snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.colorSkyBlue))
                    params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    )
                    params.gravity = Gravity.BOTTOM
                }
            }
            snackbar?.view?.layoutParams = params
            snackbar?.setAnimationMode(Snackbar.ANIMATION_MODE_FADE)
            snackbar?.show()
            // Showing a snackbar also schedules the auto-hide when the session has started.
            if (sessionStarted && mLiveSessionViewModel.shouldResetUi()) {
                resetUi(this@LiveSessionActivity)
            }
        }, 0)
    }

    val eventsCollector: EventsCollector by lazy { EventsCollector() }

    private var isSessionStarted = false
    private var isReconnecting = false
    private var studentId: String? = null

    fun showCustomToastMessage(message: String, drawable: Int?) {
        // The toast shows after 800 ms and hides after 3 s; a null drawable hides the icon.
        CoroutineScope(Dispatchers.Main).launch {
            delay(800)
            binding?.toastText?.text = message
            binding?.toastLayout?.visible()
            drawable?.let {
                binding?.toastIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, drawable, theme)
                )
            }
                ?: run {
                    binding?.toastIcon?.gone()
                }
            binding?.toastIcon?.setColorFilter(
                ContextCompat.getColor(this@LiveSessionActivity, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
            delay(3000)
            binding?.toastLayout?.gone()
        }
    }

    fun setFullScreenView() {
        AppLogger.d("@@LiveSessionActivity", "setFullScreenView: ")
        binding?.fullScreenLayout?.gone()
        updateHeaderVisibility()
        binding?.controlsBinding?.minimizeIcon?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_minimize, null)
        )

        // The video fills its parent with no margins on a black background.
        binding?.controlsBinding?.root?.gone()
        // Stretch the video container over the whole parent
        binding?.videoContainer?.let {
            with(it.layoutParams as ConstraintLayout.LayoutParams) {
                startToStart = binding?.videoParent?.id!!
                endToEnd = binding?.videoParent?.id!!
                topToTop = binding?.videoParent?.id!!
                bottomToBottom = binding?.videoParent?.id!!
                endToStart = -1
                height = ConstraintLayout.LayoutParams.MATCH_PARENT
                width = ConstraintLayout.LayoutParams.MATCH_PARENT
                marginStart = 0
                marginEnd = 0
                topMargin = 0
                bottomMargin = 0
                it.layoutParams = this
            }
        }
        binding?.videoContainer?.setBackgroundResource(0)
        binding?.videoContainer?.setBackgroundColor(resources.getColor(R.color.black))
    }

    fun showBanner(message: String) {
        // The banner shows with the user's image, and its button finishes the activity.
        binding?.bannerBinding?.root?.visible()
        binding?.bannerBinding?.bannerText?.text = message
        binding?.bannerBinding?.bannerIcon?.let {
            Glide.with(this)
                .load(dataManager.getUserImageUrl())
                .into(it)
        }
        binding?.bannerBinding?.bannerButton?.setOnClickListener {
            onCloseClicked(it)
        }
    }

    fun showToastMessage(message: String, duration: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, message, duration).show()
        }
    }

    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { dialogInterface, id ->
                onFallbackDialogConfirm(dialogInterface, id)
            }
            .setNegativeButton(R.string.cancel) { dialogInterface, id ->
                onFallbackDialogCancel(dialogInterface, id)
            }
            .setCancelable(false)
            .create()
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSourceFactory =
        DefaultMediaSourceFactory(this)

    fun subscribeToEvents() {
        // Live events arrive on the main scheduler.
        compositeDisposable.add(
            ChatCountManager.getInstance().studentCount.summary
                .subscribeOn(schedulerProvider.ioScheduler())
                .observeOn(schedulerProvider.mainScheduler())
                .subscribe(
                    {
                        onLiveEvent(this, it)
                    },
                    {
                        it.printStackTrace()
                    }
                )
        )
        lifecycleScope.launch {
            observeSessionState()
        }
    }

    fun setMenuVisibility(menuState: Int, isTimerActive: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: ")
        // State 0 shows the waiting layout; state 1 shows the playing one.
        when (menuState) {
            0 -> {
                binding?.tutorVideoView?.visible()
                binding?.controlsBinding?.minimizeIcon?.gone()
                binding?.controlsBinding?.countText?.gone()
                binding?.bufferingText?.visible()
                binding?.hmsStatusText?.visible()
                updateHeaderVisibility()

                binding?.micStatusText?.gone()
                binding?.controlsBinding?.cameraIcon?.gone()
                binding?.controlsBinding?.pollIcon?.visible()
                binding?.controlsBinding?.handRaiseIcon?.visible()
                binding?.controlsBinding?.handRaiseLabel?.visible()
                binding?.controlsBinding?.rightLabel?.gone()
                binding?.controlsBinding?.muteIcon?.visible()
                binding?.handRaiseIconHolder?.gone()
            }
            1 -> {
                AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: hiding handraise icons")
                binding?.handRaiseText?.visibility = View.GONE
                binding?.controlsBinding?.handRaiseIcon?.gone()
                binding?.controlsBinding?.micIcon?.gone()
                if (!isTimerActive) {
                    refreshVideoView()
                }
                binding?.controlsBinding?.minimizeIcon?.visible()
                binding?.controlsBinding?.countText?.invisible()
                binding?.bufferingText?.gone()
                binding?.hmsStatusText?.gone()
                binding?.micStatusText?.visible()
                if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                    binding?.controlsBinding?.cameraIcon?.gone()
                } else {
                    binding?.controlsBinding?.cameraIcon?.visible()
                }
                hideMicStatus()
                binding?.controlsBinding?.handRaiseLabel?.invisible()
                binding?.controlsBinding?.rightLabel?.visible()
                if (isPortraitMode()) {
                    binding?.controlsBinding?.muteIcon?.gone()
                }
            }
        }
        // An active live stream shows the buffering text only while buffering.
        if (mLiveSessionViewModel.isLiveStreamActive()) {
            if (isRecording) {
                binding?.bufferingText?.visible()
            } else {
                binding?.bufferingText?.gone()
            }
            binding?.hmsStatusText?.gone()
            binding?.micStatusText?.gone()
        }
    }

    var isTrialClass = false
    var isHlsEnabled: Boolean = false

    fun startFloatingAnimation() {
        // Only students get watermarks; each call schedules its own Timer task at a 3000 ms
        // period.
        if (!isTutor) {
            CoroutineScope(Dispatchers.Main).launch {
                if (ViewUtils.isTrue(mLiveSessionViewModel.isUserWatermarkEnabled())) {
                    binding?.tvWatermarkName?.text = userName
                    binding?.tvWatermarkDetail?.text =
                        dataManager.getWatermarkDetail() ?: dataManager.getWatermarkDetailFallback()
                    binding?.llUserWatermark?.visibility = View.VISIBLE
                    binding?.llFloatingWatermark?.visibility = View.VISIBLE
                }
                // The organization watermark uses its own URL, the app icon when that is blank, or
                // the launcher icon; it is drawn at alpha 130.
                if (ViewUtils.isTrue(mLiveSessionViewModel.getOrganizationDetails()?.isWatermarkImg)) {
                    val waterMarkUrl = mLiveSessionViewModel.getOrganizationDetails()?.let { details ->
                        details.waterMarkUrl.takeIf { it.isNotBlank() } ?: details.appIconUrl
                    }
                    if (ViewUtils.isValid(waterMarkUrl)) {
                        binding?.ivWatermark?.let {
                            Glide.with(this@LiveSessionActivity)
                                .load(waterMarkUrl)
                                .into(it)
                        }
                    } else {
                        binding?.ivWatermark?.let {
                            Glide.with(this@LiveSessionActivity)
                                .load(R.mipmap.ic_launcher)
                                .into(it)
                        }
                    }
                    binding?.ivWatermark?.imageAlpha = 130
                    binding?.ivWatermark?.visibility = View.VISIBLE

                    binding?.ivWatermark?.let {
                        Glide.with(this@LiveSessionActivity).load(
                            dataManager.getWatermarkImageUrl()
                        ).into(it)
                    }
                }
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                Timer().schedule(FloatingAnimationTimerTask(this@LiveSessionActivity), 0, 3000)
            }
        }
    }

    private class FloatingAnimationTimerTask(activity: LiveSessionActivity) : TimerTask() {
        /**
         * The weak reference lets the task skip once the activity is gone.
         */
        private val mReference: WeakReference<LiveSessionActivity> = WeakReference(activity)

        override fun run() {
            mReference.get()?.let { activity ->
                activity.runOnUiThread {
                    val binding = activity.binding ?: return@runOnUiThread
                    // Each run: the user watermark rises 1 px until y is 198 or less, the floating
                    // one falls 2 px until below the root (taking a random x across the width when
                    // at y 0 or less), and the image moves 1 px right.
                    if (activity.isPollActive3.not()) {
                        if (binding.llUserWatermark.y > 198)
                            binding.llUserWatermark.y -= 1f
                        if (binding.llFloatingWatermark.y < binding.root.height.toFloat()) {
                            if (binding.llFloatingWatermark.y <= 0f) {
                                binding.llFloatingWatermark.x = Random.nextFloat()
                                    .toFloat() * binding.root.width
                            }
                            binding.llFloatingWatermark.y += 2f
                        }
                        binding.ivWatermark.x++
                    }

                }
            }
        }

    }

    fun startPlayback(exoPlayerURL: String) {
        AppLogger.d("@@LiveSessionActivity", "startPlayback: exoPlayerURL: $exoPlayerURL")

        lifecycleScope.launch(Dispatchers.Main) {
            // The URL becomes defaultStreamUrl, the old player is stopped and a new one is built,
            // and the placeholders hide.
            setStreamName(this@LiveSessionActivity, exoPlayerURL)
            mLiveSessionViewModel.setPlaybackStarted(true)
            onStreamStopped()
            restartStream()
            binding?.llPlaybackPlaceholder?.visibility = View.GONE
            binding?.tvWaitingMessage?.visibility = View.GONE
            updatePlaybackUi()
            refreshPollState()
            ChatCountManager.getInstance().getEventBus().send(PlaybackStartedEvent())


        }
    }

    fun requireFromMethod(requestCode: Int, fromMethod: String) {

    }

    override fun getSupportedTypes(): IntArray {
        // An empty array declares no content types.
        return IntArray(0)
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {

    }

    private val activityResumed get() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
    /**
     * True unless the monitor says false, so a missing monitor counts as online.
     */
    private val isInternetWorking get() = mLiveSessionViewModel.getNetworkMonitor()?.connectivity?.value != false
    private val isRejoinPending get() = hasPendingRefresh
    private val isHlsPlayback get() = mLiveSessionViewModel.isStreamActive()

    /** Students join on the network monitor's first "connected"; tutors after their media permissions (onStart, checkPermission). */
    private fun observeJoinSession() {
        if (!isTutor) observeInternetConnection()
    }

    private fun initChat() = ChatCountManager.getInstance().startSession()

    /** Per role, the controls whose taps onClick handles for that role show: the tutor's camera, people and media, the student's hand raise, course, fit screen and volume. */
    private fun showControlsForRole() {
        listOf(binding?.ivRotateCamera, binding?.ivPeople, binding?.contentLiveSessionOptionMenus?.ivMuteStatus, binding?.contentLiveSessionOptionMenus?.ivVideoStatus)
            .forEach { it?.visibility = if (isTutor) View.VISIBLE else View.GONE }
        listOf(binding?.controls?.ivHandRaise, binding?.tvBuyCourse, binding?.tvAspectRatio, binding?.ivSpeaker)
            .forEach { it?.visibility = if (isTutor) View.GONE else View.VISIBLE }
    }

    private fun observePolls() {
        if (isTutor) mLiveSessionViewModel.pollCountVisibility().observe(this, this::onPollCountUpdated)
    }

    private fun onRejoinTimeout() = rejoinRoom()

    private fun bindViews() = initViews()

    private fun getChatFragment(): Fragment = eventsCollector

    private fun getPollsFragment(): Fragment = pollViewModel

    private fun showSessionEndedMessage(message: String, type: Int) = showSnackbar(message, Snackbar.LENGTH_LONG, type)

    private fun prepareRejoin() {
        hasPendingRefresh = true
        mLiveSessionViewModel.setReconnecting(true)
    }

    /**
     * The session clock: every second the elapsed time goes to the live events (the timer text) and to the
     * attendee check, and, once the session's expected duration is known, the seconds left to onTimerTick.
     */
    private fun startSessionTimer(startMillis: Long) {
        timerStartMillis = startMillis
        sessionTimer?.cancel()
        sessionTimer = lifecycleScope.launch {
            // Elapsed is whole seconds since the start. Started 90 s ago gives "01:30"; an
            // endTimeMillis of 3600000 gives 3510 seconds left.
            var elapsed = (System.currentTimeMillis() - startMillis) / 1000
            while (true) {
                ChatCountManager.getInstance().studentCount.post(OnTimerTick(elapsed))
                setSessionClockText(DateUtils.getFormattedDate(elapsed * 1000, "mm:ss"))
                if (endTimeMillis > 0) onTimerTick(endTimeMillis / 1000 - elapsed)
                delay(1000)
                elapsed++
            }
        }
    }

    private fun refreshTabViews() = refreshPanelVisibility()

    private fun hasShownConnectionError() = isConnectivitySnackbarShowing()

    private fun switchToFallbackStream() {
        mLiveSessionViewModel.setFallbackActive(true)
        showHlsFallback()
    }

    private fun applyHandRaiseState(state: HandRaiseState) {
        mLiveSessionViewModel.setHandRaiseState(state)
        updateHandRaiseIcon(state)
    }

    /** "Camera on/off · Mic on/off" for the tutor's local media; a student's status line tells the tutor's state. */
    private fun buildStatusText(camOn: Boolean?, micOn: Boolean = !isMuted): String = if (!isTutor) getTutorStatusText() else
        (if (camOn == true) "Camera on" else "Camera off") + " · " + (if (micOn) "Mic on" else "Mic off")

    private fun updateVideoState() = HmsManager.setLocalVideoEnabled(!isVideoMuted)

    private fun resetHandRaiseUi() = resetHandRaiseIcon()

    private fun checkHandRaiseEligibility() = updateHandRaiseIcon(!mLiveSessionViewModel.isHandRaiseAllowed())

    private fun updateBitrateText() {
        // The top text shows bitrateIndex.
        binding?.controls?.topText?.text = bitrateIndex.toString()
    }

    private fun runPendingAction() = runPendingTask()

    private fun runPendingTask() {
        // The pending task runs once and rejoins.
        if (shouldRunPendingTask) {
            shouldRunPendingTask = false
            rejoinHMSSession()
        }
    }

    private fun handleHlsUrl() {
        hlsUrl?.let { startPlayback(it) }
    }

    /**
     * Skipped once the activity is already finishing.
     */
    private fun exitAfterDelay(delayMs: Long) = postDelayedIfAlive({ finish() }, delayMs)

    private fun refreshLayout() = refreshPanelVisibility()

    private fun setWaitingForTutor(waiting: Boolean) {
        // The waiting text shows only while waiting.
        binding?.tvWaitingForTutor?.visibility = if (waiting) View.VISIBLE else View.GONE
    }

    private fun showTutorVideo() {
        binding?.playerView?.visibility = View.VISIBLE
    }

    private fun getStudentDetails(index: Int) = mLiveSessionViewModel.fetchUsers()

    private fun showTutorPlaceholder(show: Boolean) {
        binding?.neStudentView?.root?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The tutor's camera and mic as the room last told them; the icon setters record them and redraw the tutor-status line. */
    private var tutorVideoOn = true
    private var tutorMicOn = true

    private fun setTutorVideoIcon(on: Boolean) {
        tutorVideoOn = on
        binding?.layoutControls?.ivVideo?.setImageResource(if (on) R.drawable.ic_new_video_on else R.drawable.ic_new_video_off)
        updateTutorStatus(getTutorStatusText())
    }

    private fun setTutorMicIcon(on: Boolean) {
        tutorMicOn = on
        binding?.layoutMicControls?.ivMic?.setImageResource(if (on) R.drawable.ic_new_mic else R.drawable.ic_new_mic_off)
        updateTutorStatus(getTutorStatusText())
    }

    /**
     * The tutor-status line for the tutor's camera and mic as last recorded. The live events call it before they record
     * the change (setTutorVideoIcon / setTutorMicIcon, which redraw the line), so what they pass is not read.
     */
    private fun getTutorStatusText(vararg ignored: Boolean): String = when {
        !tutorVideoOn && !tutorMicOn -> getString(R.string.tutor_have_turned_off_their_mic_and_video)
        !tutorVideoOn -> getString(R.string.tutor_has_turned_off_their_video)
        else -> getString(if (tutorMicOn) R.string.tutor_mic_is_unmuted else R.string.tutor_mic_is_muted)
    }

    private fun updateTutorStatus(status: String) = setStatusText(status)

    private fun addSessionMessage(message: String, type: Int, code: Int) = showSnackbar(message, Snackbar.LENGTH_LONG, type)

    private fun showTutorDisconnected(message: String) {
        binding?.tvMessage?.text = message
        binding?.playerView?.videoSurfaceView?.let { simpleExoplayerOrNull()?.clearVideoSurface() }
    }

    private fun simpleExoplayerOrNull() = if (::simpleExoplayer.isInitialized) simpleExoplayer else null

    private fun showSessionEndedViews() {
        binding?.tvMessage?.text = getString(R.string.tutor_ended_session)
        binding?.playerView?.visibility = View.GONE
    }

    private fun onEndSessionResponse(model: EndLiveClassResponseModel?) = exitAfterDelay(500L)

    private fun updateRemainingTimeText() {
        // Example: 125 shows "02:05".
        binding?.layout?.timerView?.text = DateUtils.getFormattedDate(lastPlaybackPosition * 1000, "mm:ss")
    }

    private fun updateTimer(time: Long) {
        binding?.layout?.timerView?.text = DateUtils.getFormattedDate(time * 1000, "mm:ss")
    }

    private fun showPoll(pollId: String, pollJson: String) {
        // The poll is parsed and started at once.
        createdPollData = Gson().fromJson(pollJson, CreatedPollData::class.java)
        startPoll(true, this)
    }

    private fun hideReconnectingViews() {
        binding?.llReconnecting?.visibility = View.GONE
        binding?.tvReconnecting?.visibility = View.GONE
    }

    private fun refreshConnectionStatus() = setStatusText(getString(R.string.connected))

    private fun onSessionConnected() = mLiveSessionViewModel.setClassLive(true)

    private fun setRetryingConnection(retrying: Boolean) {
        isRetrying = retrying
    }

    private fun startTimeSpentTracking() {
        // The clock starts now.
        timerStartMillis = System.currentTimeMillis()
        resumeSessionTimer()
    }

    private fun startHeartbeat() = startSessionPolling()

    private fun startSessionPolling() = mLiveSessionViewModel.loadSessionInfo()

    private fun updateHandRaise(enabled: Boolean) = mLiveSessionViewModel.setHandRaiseEnabled(enabled)

    private fun updateChat(enabled: Boolean) {
        ChatCountManager.getInstance().chatDisabledFlag.set(!enabled); ChatCountManager.getInstance().eventBus.send(if (enabled) ChatEnabledEvent() else ChatDisabledEvent())
    }

    private fun setupPolls() = observePolls()

    private fun setupDoubts() = ChatCountManager.getInstance().clearUnreadCount()

    private fun setupParticipants() = observeParticipantCount()

    private fun onPeerDataChanged(data: List<RoomParticipants>) = setParticipantsViews()

    private fun onRaisedHandsChanged(userIds: List<String>) {
        // The notification icon shows while any hands are raised.
        binding?.ivHandRaiseNotification?.visibility = if (userIds.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun onChatStateChanged(enabled: Boolean) = updateChat(enabled)

    private fun onMutedStudentsChanged(userIds: List<String>) {
        // The user is muted when their id is in the list.
        isMuted = userIds.contains(dataManager.getUserId().toString())
    }

    private fun onErrorMessage(message: String?) {
        message?.let { showNetworkErrorMessage(it) }
    }

    private fun onToastMessage(message: String?) {
        message?.let { showCustomToastMessage(it, null) }
    }

    private fun onRecordingStatusChanged(recording: Boolean) {
        isRecording = recording
    }

    private fun onSessionDetails(details: GetExistingSessionResponseModel?) {
        details?.let { applySessionData(it.existingData) }
    }

    private fun onLoadingStateChanged(loading: Boolean) {
        binding?.loaderLayout?.root?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun onClassDetails(details: LiveCourseDetails?) {
        binding?.tvCourseName?.text = details?.details?.name
    }

    private fun setTutorialShown(shown: Boolean) {
        isMicMuted = shown
    }

    private fun onTutorialCompleted() = hideVideoBottomTopViews()

    private fun stopBufferTracking() {
        isBuffering = false
    }

    private fun stopPlaybackTracking() {
        playerEventsCollector?.removeListener()
    }

    private fun stopCurrentStream() = pausePlayer()

    /** The speaking view: the stream gives way, and the student's mic control (ivMuteStatus) shows. */
    private fun prepareHandRaiseView() {
        binding?.playerView?.visibility = View.GONE
        binding?.contentLiveSessionOptionMenus?.ivMuteStatus?.visibility = View.VISIBLE
    }

    private fun updateControlsVisibility() {
        binding?.layoutControls?.root?.visibility = View.VISIBLE
    }

    private fun toggleWebRtcAspectRatio() = setWebRtcScalingType()

    private fun updateParticipantsViews(activity: LiveSessionActivity) {
        binding?.participantCountLayout?.tvParticipantCount?.text = ChatCountManager.getInstance().participants.size.toString()
    }

    private fun showProgressDialog(message: String) = showHmsStatus(message)

    private fun refreshHandRaiseControls() = updateHandRaiseIcon(mLiveSessionViewModel.isHandRaised())

    private fun onSessionSuccess(session: String?) {
        if (session != null) onStartSessionResponse(this, session)
    }

    private fun setLocalMicMuted(muted: Boolean) {
        isMuted = muted
        HmsManager.getHmsSdk()?.localPeer?.audioTrack?.setMute(muted)
    }

    private fun logPublishStarted(streamId: String) = AppLogger.d(TAG, "publish started: $streamId")

    private fun onVideoStateChanged(volume: Int) = updateSpeakerIcon(volume)

    private fun resetPanels() = disposeSideMenu()

    private fun loadConfigData() = mLiveSessionViewModel.syncMediaState()

    private fun loadJoiningConfig() = mLiveSessionViewModel.setJoining(true)

    private fun setWebSocketConnectionState(state: String) = setStatusText(state)

    private fun lowerHand(isAudienceOrPeer: Boolean) {
        // An accepted raise withdraws as ACC_WITHDRAW, a pending one as REQ_WITHDRAW.
        val accepted = mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC
        mLiveSessionViewModel.sendHandRaiseState(if (accepted) HandRaiseState.HR_REQ_ACC_WITHDRAW else HandRaiseState.HR_REQ_WITHDRAW)
        mLiveSessionViewModel.setHandRaised(false)
        updateHandRaiseIcon(false)
    }

    private fun showLocalVideo() {
        binding?.surfaceView?.visibility = View.VISIBLE
    }

    private fun exitFullScreen() = setFitScreenView()

    private fun enterFullScreen() = setFullScreenView()

    private fun releaseTutorResources() {
        HmsManager.getHmsSdk()?.removeRtcStatsObserver()
        localVideoTrack = null
    }

    private fun setIsLeaving(leaving: Boolean) {
        // The flag that onStop and onDestroy check.
        isAudioEnabled = leaving
    }

    /** Leaves the room and lets the SDK go. */
    private fun releaseSessionResources() {
        if (isTutor) endSessionForAll() else HmsManager.leave()
        disposeStatsObservers()
    }

    private fun stopMediaProjection() = stopScreenCapture()

    private fun onHlsStreamingStopped() {
        mLiveSessionViewModel.setPlaybackStarted(false)
    }

    private fun isNetworkAvailable() = mLiveSessionViewModel.getNetworkMonitor()?.isConnected(this) == true

    private fun hideLayoutAndReset() {
        binding?.layoutControls?.root?.visibility = View.GONE
        resetHandRaiseIcon()
    }

    private fun releaseResources() = performCleanUp(0L)

    private fun onStreamRendered() {
        binding?.llPlaybackPlaceholder?.visibility = View.GONE
    }

    private fun refreshPollState() {
        // An active poll is re-applied with persist true.
        if (isPollActive) createdPollData?.let { setPollData(it, true) }
    }

    private fun onPollStarted(isStatePersist: Boolean) {
        // A poll present marks it active and shows the badge.
        isPollActive = createdPollData != null
        onPollCountUpdated(isPollActive)
    }

    private fun setLiveStatusView() {
        binding?.ivLiveIndicator?.visibility = if (mLiveSessionViewModel.isStreamActive()) View.VISIBLE else View.GONE
    }

    private fun isLiveViewActive() = binding?.playerView?.isVisible == true

    private fun handleExit() = leaveRoom()

    private fun showMediaBlocked() = showCustomToastMessage(getString(R.string.connection_error), null)

    private fun prepareOptionsPopup() {
        statsPopup?.popupWindow?.dismiss()
    }

    private fun enableStatsForNerds() = setupPlayerEventsCollector()

    private suspend fun handleErrorCoroutine(error: HMSException) {
        reportHmsError(error, HmsErrorCode.HMS_ERR_EVENT_RECONN)
        showNetworkErrorMessage(error.message ?: getString(R.string.something_went_wrong_try_again))
    }

    private fun refreshSessionDetails(delayMs: Long = 0L) = postDelayedIfAlive({ mLiveSessionViewModel.fetchSessionDetails() }, delayMs)

    private fun updateControls() {
        updateLeaveButtonText()
        updateControlsVisibility()
    }

    private fun resetStudentState() {
        isMuted = true
        resetHandRaiseIcon()
    }

    private fun updateParticipants() = setParticipantsViews()

    private fun hideHandRaiseView() {
        binding?.contentLiveSessionOptionMenus?.ivMuteStatus?.visibility = View.GONE
        switchStudentToHls()
    }

    private fun updateHandRaiseView() = refreshHandRaiseControls()

    private fun showHandRaiseView() = switchToHandRaiseView()

    private fun restartStreamSubscriptions() {
        // clear keeps the container usable, unlike dispose, so subscribeToEvents can add again.
        compositeDisposable.clear()
        subscribeToEvents()
    }

    private fun refreshSessionMetaData() = setPollResultOnRejoin()

    private fun enableMediaTracks() {
        HmsManager.setMicEnabled(!isMuted)
        HmsManager.setLocalVideoEnabled(!isVideoMuted)
    }

    /** The room's broadcast runs (so the join succeeded): the class is live and the status dialog goes. */
    private fun refreshHlsState() {
        mLiveSessionViewModel.setClassLive(true)
        setLiveStatusView()
        getStatusDialog()?.dismiss()
    }

    private fun showHlsFallback() {
        binding?.llPlaybackPlaceholder?.visibility = View.VISIBLE
        binding?.tvWaitingMessage?.visibility = View.VISIBLE
    }

    private fun openSessionEndedScreen() = openEndSession()

    private fun onStudentTrackUpdate(type: HMSTrackUpdate, peer: HMSPeer, track: HMSTrack) {
        // Only the tutor's tracks tell the tutor's state; another student's mic in the speaking view does not.
        if (peer.hmsRole.name.startsWith("student")) return
        // Mute changes re-read the tutor's metadata.
        if (type == HMSTrackUpdate.TRACK_MUTED || type == HMSTrackUpdate.TRACK_UNMUTED) checkTutorMetaData(peer.metadata)
    }

    private fun showLiveClassLoader() {
        binding?.classLoader?.root?.visibility = View.VISIBLE
    }

    private fun connectToWebRtc() {
        mLiveSessionViewModel.setStudentInWebRtc(true)
    }

    private fun updateHeaderVisibility() {
        binding?.topBar?.visibility = if (isPortraitMode()) View.VISIBLE else View.GONE
    }

    private suspend fun observeSessionState() {
        mLiveSessionViewModel.setInternetListening(true)
    }

    /** A stream that was playing stops before another one starts. */
    private fun onStreamStopped() {
        if (::simpleExoplayer.isInitialized) stopExoplayer()
    }

    private fun restartStream() = initExoPlayer()

    private fun updatePlaybackUi() {
        binding?.studentStatusLayout?.root?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE
    }

    /**
     * Ticks every second; the finish clears the countdown flag and the poll state.
     */
    private class SessionCountDownTimer(millis: Long, private val activity: LiveSessionActivity) : CountDownTimer(millis, 1000L) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            activity.isCountDownRunning = false
            activity.clearPollState()
        }
    }

    private class CameraSwitchCallback(private val activity: LiveSessionActivity, private val isEnabled: Boolean) : HMSActionResultListener {
        override fun onSuccess() = AppLogger.d(TAG, "camera switched")

        /**
         * Camera switch errors are reported as API errors.
         */
        override fun onError(error: HMSException) = activity.reportHmsError(error, HmsErrorCode.API_ERR)
    }

    /** The tour step style: nothing happens when a step is dismissed or skipped. */
    private class ShowcaseStyle : DismissListener {
        override fun onDismiss(id: String?) {}

        override fun onSkipped(id: String?) {}
    }

    /** Stops and hides the HLS player. */
    private class DisposeHlsViewRunnable(private val activity: LiveSessionActivity) : Runnable {
        override fun run() {
            activity.onStreamStopped()
            activity.binding?.playerView?.visibility = View.GONE
            activity.isHlsDisposed = true
        }
    }

    /** Hands the room metadata it is given to the screen. */
    private class FetchMetaDataCallback(private val activity: LiveSessionActivity) : (HMSMetaDataValues?) -> Unit {
        override fun invoke(values: HMSMetaDataValues?) {
            values?.let { activity.onHmsMetaDataReceived(it) }
        }
    }

    /** Forgets the shown message once its snackbar is gone. */
    private class SnackbarDismissCallback(private val activity: LiveSessionActivity) : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            activity.courseName = ""
        }
    }
}

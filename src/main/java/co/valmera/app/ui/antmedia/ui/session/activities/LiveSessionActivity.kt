package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.DialogInterface
import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.common.core.data.UserPrefs
import app.common.core.databinding.LiveSessionBinding
import app.common.core.ui.common.extensions.ViewUtils
import app.common.core.ui.common.extensions.dialog.DialogListener
import app.common.core.ui.live.events.StudentCountEvent
import app.common.core.ui.live.session.room.bus.ChatCountManager
import app.common.core.ui.live.session.room.dialogs.ConnectionDialog
import co.valmera.app.ui.antmedia.ui.session.activities.BitratePopupMenu
import app.common.core.ui.live.session.room.viewmodel.LiveSessionViewModel
import app.common.core.ui.widgets.StatsPopup
import app.common.core.utils.AppLogger
import app.common.core.utils.rx.SchedulerProvider
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener

/**
 * The activity is its own player listener, media source factory, HMS room listener and click
 * handler, so those callbacks all read and write the fields below.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var isAutoExit: Boolean = false
    private var isPollPending: Boolean = false
    private var isScheduled: Boolean = false
    private var isExoRestarting: Boolean = false
    private var isTutor: Boolean = false
    private var isJoined = false
    private var isHlsDisposed = false
    private var canGoBack = false
    private var m_trackSelector: DefaultTrackSelector? = null
    private var callerName: String? = null
    private var snackbar: Snackbar? = null
    private var callStartTimeMillis: Long = 0
    private var callEndTimeMillis: Long = 0
    private var isBuffering = false
    private var hlsUrl: String? = null
    private var savedWindowIndex = 0
    private var wasPlayWhenReady = false
    private var savedPosition: Long = 0L
    private var isHostPresent = false
    private var hmsRoomId: String? = null
    private var isMicMuted = false
    private var overlayController: m.a.a.a? = null
    private var isCameraOn = false
    private var lastSideMenuSelectedItem: String? = null
    private var tvTitle: TextView? = null
    private var tvSubtitle: TextView? = null
    private var isHandRaised = false
    private var tvMessage: TextView? = null
    private var isMuted = false
    private var cta1Layout: LinearLayout? = null
    private var cta2Layout: LinearLayout? = null
    private var tvCta1: TextView? = null
    private var createdPollData: CreatedPollData? = null
    private var tvCta2: TextView? = null
    private var selectedOption: OptionData? = null
    private var countDownTimer: CountDownTimer? = null

    @Inject
    lateinit var dataManager: UserPrefs
    private var isCamMuted = false

    @Inject
    lateinit var compositeDisposable: i.e.a0.a
    private var isPollActive = false

    @Inject
    lateinit var schedulerProvider: SchedulerProvider
    private var isRecording = false
    private var isCameraOff = false
    private var timerStartMillis: Long = 0
    private var localVideoTrack: HMSVideoTrack? = null
    private var disconnectingDialog: c.b.a.c_2? = null
    private var sessionId: String? = null
    private var joinDialog: c.b.a.c_2? = null
    private var exitDialog: c.b.a.c_2? = null
    private var selectedTabTag: String? = null
    private var alertDialog: c.b.a.c_2? = null
    private var playerEventsCollector: PlayerEventsCollector? = null
    private var endSessionDialog: c.b.a.c_2? = null
    private var mediaProjectionManager: MediaProjectionManager? = null
    private lateinit var serviceConnection: ServiceConnection
    private var isAudioMuted = false
    private var statsPopup: StatsPopup? = null
    private var isSessionEnded = false
    private var isAudioEnabled: Boolean = false
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private var isVideoMuted: Boolean = false
    private var isPlayerInitialized = false
    private var isWaitingForRoom = false
    private var retryCount = 0
    private var binding: LiveSessionBinding? = null
    private var hasPendingRefresh = false
    private var enterBackgroundTime: Long = 0L
    private var liveSessionViewModel: LiveSessionViewModel? = null
    private var isRetrying = false
    private var hasJoined = false
    private var isFallbackSelected = false
    private var bitratePopupMenu: BitratePopupMenu? = null
    private var dialogListener: DialogListener? = null
    private var isHandraiseEnabled: Boolean = false
    private var m_player: SimpleExoPlayer? = null
    private var audioOn = false
    private var shouldStartPlayer = false
    private var connectionDialog: ConnectionDialog? = null
    private var sessionType: Int = -1
    private var selectedIndex: Int = -1
    private var classId: Int = -1
    private var retryIntervalMs: Long = 7000L
    private var defaultRole: Int = 1
    private var chatMessages: MutableList<String> = mutableListOf()
    private var roomTitle = ""
    private var sessionToken = ""
    private var streamProtocol = "HLS"
    private var defaultTitle = ""
    private var courseName = ""
    private var endedByTutor: Boolean? = false
    private var agoraFlag: Int? = -1
    private var isFirstResume: Boolean = true
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var viewMode: Int = 1
    private var batchCode = ""
    private var bitrateIndex = -1
    private var defaultStreamUrl = ""
    private var pollResults: ArrayList<PollResultData> = arrayListOf()
    private var isInitialLoad: Boolean = true
    private var paramList = ParamList()
    private val participantsViewModelLazy = lazy(ParticipantsViewModelInitializer)
    private val pollViewModelLazy = lazy(PollViewModelInitializer)
    private val eventsCollectorLazy = lazy(EventsCollectorInitializer)
    private val statsReporterLazy = lazy(StatsReporterInitializer)

    /**
     * Built on first use. Wrapping the HTTP factory in DefaultDataSourceFactory lets local URIs
     * resolve as well as http(s). The null listener means no transfer events are reported.
     */
    private val dataSourceFactory by lazy {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        DefaultDataSourceFactory(this, null, httpDataSourceFactory)
    }

    /**
     * A single lazily created instance, so the same Runnable that was posted can later be passed
     * to removeCallbacks. A fresh lambda each time could not be cancelled.
     */
    private val rejoinRunnable by lazy { Runnable { onRejoinTimeout() } }

    companion object

    /**
     * Playback and the HMS room are torn down before the end message is shown. isSessionEnded is
     * set only after both.
     */
    private fun onTutorEndedSession() {
        releasePlayer()
        leaveHmsRoom()
        val string = getString(R.string.tutor_ended_session)
        showSessionEndedMessage(string, 1)
        isSessionEnded = true
    }

    private fun onHmsEndErrorRetry(dialog: DialogInterface?, which: Int) {
        // lifecycleScope cancels this block if the activity is destroyed, so steps after a
        // suspension point may never run.
        lifecycleScope.launch(Dispatchers.Main) {
            dialog?.dismiss()
            prepareRejoin()
            // Rejoins with no extra delay; the user already chose to retry.
            rejoinRoom(0L)
        }
    }

    /**
     * The response body is ignored, null included. Success always closes the screen after 1000 ms.
     */
    private fun onEndLiveClassSuccess(model: EndLiveClassResponseModel?) {
        closeSessionAfterDelay(1000L)
    }

    private fun onHmsEndErrorExit(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            exitSession()
        }
    }

    private fun resumeSessionTimer() {
        // Reuses the stored start time instead of the current time, so the timer resumes rather
        // than restarting at zero.
        startSessionTimer(timerStartMillis)
    }

    private fun onPollOptionClicked(option: OptionData) {
        submitPollAnswer(option)
    }

    private fun onLiveEventsError(e: Throwable) {
        // Errors are only logged; nothing is retried here.
        AppLogger.d("@@LiveSessionActivity", "observeLiveEvents: error: $e")
    }

    // Forwards the active student count of a hybrid session to the room listeners
    private fun onStudentCountReceived(count: HybridSessionStudentCount?) {
        AppLogger.d("##", "count: " + count?.data?.activeStudents)
        // A null count is dropped without posting anything.
        if (count != null) {
            ChatCountManager.getInstance().getEventBus().post(StudentCountEvent(0, count.data.activeStudents))
        }
    }

    private fun onHmsErrorRetry(dialog: DialogInterface?, which: Int) {
        // If the activity is destroyed during the one-second delay, the dialog is not dismissed
        // and no rejoin happens.
        lifecycleScope.launch(Dispatchers.Main) {
            // The flags are set before the delay, so they already reflect the user's choice while
            // the dialog is still showing.
            isRetrying = true
            isFallbackSelected = false
            delay(1000L)
            dialog?.dismiss()
            prepareRejoin()
            rejoinRoom(0L)
        }
    }

    private fun onFragmentChanged(tag: String?) {
        // Tags are matched by exact string; any other tag only refreshes the tabs.
        if (tag == "ChatFragment") {
            hideKeyboard()
        } else if (tag == "RoomFragment") {
            binding?.ivRoomBadge?.let { ViewUtils.gone(it) }
        }
        // Runs for every tag, including null.
        refreshTabViews()
    }

    private fun onHmsErrorFallback(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            // The toast is skipped when a connection error has already been shown, so it is not
            // repeated.
            if (!hasShownConnectionError()) {
                showToast(R.string.connection_error)
            }
            // This is the inverse of onHmsErrorRetry. After either choice, at most one of
            // isRetrying and isFallbackSelected is true.
            isRetrying = false
            isFallbackSelected = true
            delay(1000L)
            // Dismissed only after the one-second delay, then playback switches to the fallback
            // stream.
            dialog?.dismiss()
            switchToFallbackStream()
        }
    }
}

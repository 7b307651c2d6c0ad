package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import core.app.main.data.analytics.events.AnalyticsTracker
import core.app.main.databinding.LiveSessionBinding
import core.app.main.ui.common.extensions.ViewUtils
import core.app.main.ui.live.common.MessageType
import core.app.main.ui.live.session.hms.HandRaiseState
import core.app.main.ui.live.session.hms.manager.HmsManager
import core.app.main.ui.live.session.hms.viewmodel.LiveSessionViewModel
import core.app.main.utils.AppLogger
import core.app.main.utils.CrashReporter
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(),Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {

    lateinit var sessionToken: String
    private var courseName=""
    private var isMuted = false
    private var isCamMuted = false
    private var isActivityInBackground = false
    private var isCameraOn = false
    private var isRecording=false
    private var isVideoMuted = false
    private var isSessionJoined = false
    private lateinit var trackSelector: DefaultTrackSelector
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private var chatMessages: MutableList<String> = mutableListOf()
    private var defaultRole: Int = 1
    private var classId = -1
    private var roomTitle = ""
    private var selectedIndex = -1
    private var endTimeMillis: Long = 0
    private var isTutor: Boolean = false
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var snackbar:Snackbar?=null
    private var viewMode = 1

    fun rejoinRoom() {
        AppLogger.d("@@LiveSessionActivity", "onRejoined: audio $isMuted & isMute ${HmsManager.hmsSdk?.localPeer?.audioTrack?.isMute}")
        loadConfigData()
        // The snackbar is touched only when it holds the no-internet text, so other messages stay
        // up after a rejoin.
        if (snackbar?.K() == true && courseName == getString(R.string.no_internet_error)) {
            snackbar?.w()
        }
        // Local tracks are put back into the mute state held before the rejoin.
        HmsManager.hmsSdk?.localPeer?.audioTrack?.setMute(isMuted)
        HmsManager.hmsSdk?.localPeer?.videoTrack?.setMute(isVideoMuted)
        // This flips the shared flag on every call, whatever the track state set above.
        HmsManager.isMicMuted = !HmsManager.isMicMuted
    }

    fun onTimerTick(
        timeLeftInSeconds: Long,
    ) {
        // Branches match exact second values only, so a skipped tick skips its step. The first
        // branch wins if this value also equals 300, 295 or 0; with endTimeMillis at 600 it fires
        // at 595.
        val fiveMinuteLeftBeforeEnd = endTimeMillis - 5L
        when (timeLeftInSeconds) {
            fiveMinuteLeftBeforeEnd -> {
                if(viewMode != 1){
                    binding?.layout?.timerView?.visibility = View.GONE
                }else{
                    binding?.layout?.timerView?.visibility = View.VISIBLE
                }
            }
            // The timer is hidden while the five-minute notice shows for 5000 ms, and 295 restores
            // it once that notice has run its course.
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
            // The session is ended 6000 ms after the dialog shows, and only if the activity is
            // still alive by then.
            0L -> {
                binding?.layout?.timerView?.visibility = View.GONE
                mLiveSessionViewModel.setSessionTimeOver(true)
                // A failure while reordering or showing the dialog is reported, not thrown, so the
                // timer callback survives it.
                try {
                    // Bring this activity back to the front before ending the session
                    if(isActivityInBackground){
                        val intent = Intent(this, javaClass)
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(intent)
                    }
                    showTimeExceededDialog()
                    postDelayedIfAlive({
                        setVideoEnabled(true)
                        endSession()
                    }, 6000L)
                } catch (e: Exception) {
                    CrashReporter.logException(e)
                }
            }

        }
    }

    fun checkInternetConnection() {
        AppLogger.d("@@LiveSessionActivity", "checkInternetConnection: ")
        if (!mLiveSessionViewModel.isInternetCheckSkipped()) {
            val connectivityObserver = mLiveSessionViewModel.getConnectivityObserver()
            // Nothing is shown when no observer is available; only a definite "not connected"
            // shows the message.
            if(connectivityObserver?.isConnected(this) == false) {
                showOnUiThread(getString(R.string.no_internet_error))

            }
        }
    }

    fun updateUserName(data: String?) {
        // A null name leaves the stored user name unchanged.
        data?.let {
            mLiveSessionViewModel.setUserName(
                it
            )
        }
    }

    fun setVMData() {
        AppLogger.d("@@LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setDisplayName(
            getUserName()
        )

        mLiveSessionViewModel.setRole(
            defaultRole
        )

        // An unset class id is sent as "-1".
        mLiveSessionViewModel.setClassId(
            classId.toString()
        )
        mLiveSessionViewModel.setRoomTitle(
            roomTitle
        )
    }

    fun saveTrackParameters() {
        // Guards against reading the selector before it has been assigned.
        if (this::trackSelector.isInitialized) {
            trackParameters = trackSelector.parameters
        }
    }

    fun checkPermission(){
        AppLogger.d("@@LiveSessionActivity", "checkPermission: ")
        // An empty list passes all(), so the session starts without a permission request.
        if(chatMessages.all { hasPermission(it)}) {
            // Connectivity is observed before the session starts, so drops during joining are
            // caught.
            observeInternetConnection()
            startSession()
        }
        else{
            requestPermissions()
        }
    }

    fun hideLiveClassStudentLoader() {
        AppLogger.d("@@LiveSessionActivity", "hideLiveClassStudentLoader: ")
        binding?.loaderLayout?.root?.let { ViewUtils.hide(it) }
        binding?.studentLoader?.root?.let { ViewUtils.hide(it) }
        binding?.classLoader?.root?.let { ViewUtils.hide(it) }
    }

    fun onStartSessionResponse() {
        AppLogger.d("@@LiveSessionActivity", "onStartSessionResponse: ")
        if(!mLiveSessionViewModel.isStreamingMode()){
            binding?.webviewNotAvailable?.visibility = View.GONE
            binding?.webview?.visibility = View.GONE
            loadJoiningConfig()
            setWebSocketConnectionState(getString(R.string.connected))
            hideLiveClassStudentLoader()
        }
        mLiveSessionViewModel.setSessionStarted(true)
        mLiveSessionViewModel.setJoining(false)
        // The flag is cleared just before the check below, so media state is always synced here.
        isCameraOn = false
        mLiveSessionViewModel.setReconnecting(false)

        AppLogger.d("session recording ", mLiveSessionViewModel.getRecordingStatus())
        if (!isCameraOn) mLiveSessionViewModel.syncMediaState()
        mLiveSessionViewModel.loadSessionInfo()
        AppLogger.d("@@LiveSessionActivity", "hybrid: ${mLiveSessionViewModel.isHybrid()};hideCount: ${mLiveSessionViewModel.isHideCount()}")
        AppLogger.d("@@LiveSessionActivity", "polling required: ${mLiveSessionViewModel.isHybrid() && !mLiveSessionViewModel.isHideCount()}")
        // User counts are polled only for hybrid sessions that show the count.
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
        frameLayout.clipToOutline = setRound
    }

    fun setStatusText(status: String) {
        binding?.statusLayout?.statusText?.text = status
    }

    fun checkSecurePackages() {
        AppLogger.d("@@LiveSessionActivity", "checkSecurePackages: ")

        val sharedPreferences: SharedPreferences = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE)
        val blockedPackagesListStr: String? = sharedPreferences.getString("packages", null)

        // A missing or invalid stored list skips the callback entirely.
        if (ViewUtils.isValid(blockedPackagesListStr)) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                // A malformed list is logged and the callback is not called.
                onBlockedPackagesFetched(Gson().fromJson(blockedPackagesListStr, type))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795")
            }
        }
    }

    fun hideMicStatus() {
        AppLogger.d("@@LiveSessionActivity", "hideMicStatus: ")
        // Tutors and students with a raised hand keep the mic button.
        if(!isTutor){
            if (!mLiveSessionViewModel.isHandRaised()){
                AppLogger.d("@@LiveSessionActivity", "hideMicStatus: inside")
                // Posted with no delay so the change runs after the current message, and only
                // while the activity is alive.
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
        // Hand raise is refused only when it is both disabled and not allowed.
        if (!mLiveSessionViewModel.isHandRaiseEnabled() && !mLiveSessionViewModel.isHandRaiseAllowed()) {
            showCustomToastMessage(getString(R.string.tutor_has_disabled_the_handraise), R.drawable.ic_new_hand_raise_message)
            return
        }
        if (mLiveSessionViewModel.isHandRaised().not()) {
            AppLogger.d("@@LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
            AnalyticsTracker.sendEvent(
                "live_class_hand_raise",
                hashMapOf<String, Any>(
                    Pair("student_id", getDataManager().getUserId())
                ),
                this
            )
            showCustomToastMessage(getString(R.string.hand_raise_request_has_been_submitted), R.drawable.ic_new_hand_raise_message)
            // State is updated before sending, so the status sent is read after this change.
            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ)
            mLiveSessionViewModel.setHandRaiseRequested(true)
            mLiveSessionViewModel.sendHandRaiseStatus(mLiveSessionViewModel.isHandRaised())
        } else {
            lowerHand(isAudienceOrPeer)
        }

    }

    fun setViewActive() {
        AppLogger.d("@@LiveSessionActivity", "setViewActive: ")
        showShowcase()
        // Streaming views are hidden only after the session has been joined.
        if (isSessionJoined) {
            if(mLiveSessionViewModel.isStreamingMode()) hideVideoBottomTopViews()
        }
    }

}

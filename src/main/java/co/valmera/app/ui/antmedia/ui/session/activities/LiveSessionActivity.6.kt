package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.content.ServiceConnection
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.gson.Gson
import core.common.app.databinding.LiveSessionBinding
import core.common.app.ui.common.extensions.hide
import core.common.app.ui.common.extensions.isNotNullOrEmpty
import core.common.app.ui.common.extensions.show
import core.common.app.ui.live.session.hms.HandRaiseState
import core.common.app.ui.live.session.hms.manager.HmsManager
import core.common.app.ui.live.session.hms.viewmodel.LiveSessionViewModel
import core.common.app.utils.AppLogger
import k.a.e1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var callerName: String? = null
    private var startTimeMillis: Long = 0
    private var sessionToken: String? = null
    private var isRecording2: Boolean = false
    private var isTutor: Boolean = false
    private var audioOn: Boolean = false
    private var isHandRaised: Boolean = false
    private var hmsRoomId: String? = null
    private lateinit var mConnection: ServiceConnection
    private var isServiceBound: Boolean = false

    private lateinit var dataSourceFactoryLazy: Lazy<DataSource.Factory>

    private var binding: LiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    /**
     * -1 marks a value that was not supplied.
     */
    private var selectedIndex: Int = -1
    private var sessionType: Int = -1
    private var classId: Int = -1
    private var endedByTutor: Boolean? = false
    private var agoraFlag: Int? = -1
    private var roomTitle: String = ""
    private var bitrateIndex: Int = -1
    private var isFirstInit: Boolean = true

    private var paramList: ParamList = ParamList()

    fun getDataSourceFactory(): DataSource.Factory {
        // Creates the factory on first access and reuses it afterwards. Throws if the lateinit
        // holder was never assigned.
        return dataSourceFactoryLazy.value
    }

    fun observeMuteNotification() {
        AppLogger.d(TAG, "observeMuteNotification: ")
        mLiveSessionViewModel.getMuteNotification().observe(this) {
            onHandRaiseChanged(it)
        }
    }

    fun disableCameraByFacing() {
        // Cameras are compared by enum name. Only index 1 on the front camera or index 0 on the
        // back camera turns the option off; a null SDK, peer or track leaves it unchanged.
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
        mLiveSessionViewModel.setPcSession(intent.getBooleanExtra("PARAM_PC_SESSION", false))
        sessionToken = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        callerName = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        endedByTutor = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        agoraFlag = intent.getIntExtra("PARAM_IS_AGORA", -1)
        mLiveSessionViewModel.setAgoraFlag(agoraFlag)
        HmsManager.setHmsSession(mLiveSessionViewModel.isHmsSession())
        // A missing extra makes equals() false, so it skips this branch, gets "0" below and keeps
        // the default entity, type and title.
        if (sessionToken.equals("0")) {
            // getInt() already returns 0 for a missing key, so the fallback only applies when the
            // whole extras bundle is null.
            selectedIndex = intent.extras?.getInt("PARAM_ENTITY_ID") ?: 0
            sessionType = intent.extras?.getInt("PARAM_TYPE") ?: 0
            roomTitle = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else {
            if (sessionToken == null) {
                sessionToken = "0"
            }
            startTimeMillis = 0
        }


        // The literal text "null" is rejected along with null and empty, leaving classId at -1.
        if (intent.getStringExtra("LIVE_SESSION_ID").isNotNullOrEmpty()
            && intent.getStringExtra("LIVE_SESSION_ID") != "null"
        ) {
            classId = intent.getStringExtra("LIVE_SESSION_ID").run { this?.toInt() } ?: -1
        }

        audioOn = intent.getBooleanExtra("PARAM_VIDEO_TYPE", true)
        isHandRaised = intent.getBooleanExtra("PARAM_MIC_TYPE", true)
        bitrateIndex = intent.extras?.getInt("PARAM_CAMERA_TYPE") ?: 0
        isRecording2 = intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        setSessionToken(getDataManager().getSessionToken().toString())
        hmsRoomId = intent.getStringExtra("PARAM_SCREEN_TYPE")
        // When present and not the text "null", PARAM_LIST takes priority: its session id, first
        // entity id and entity name override values read earlier.
        if (intent.getStringExtra("PARAM_LIST") != null
            && intent.getStringExtra("PARAM_LIST").toString() != "null"
            && intent.getStringExtra("PARAM_LIST").toString().isNotEmpty()
        ) {
            paramList = Gson().fromJson(
                intent.getStringExtra("PARAM_LIST").toString(), ParamList::class.java
            )
            paramList.sessionId?.let { classId = it }
            // Only the first entity id is used; a null list or null first entry gives -1.
            selectedIndex = paramList.entityIds?.get(0)?.toInt() ?: -1
            // toString() on a null entityName yields the text "null" rather than an empty title.
            roomTitle = paramList.entityName.toString()
        }
    }

    fun switchStudentToHls() {
        AppLogger.d(TAG, "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLag()}")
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
        // Only an explicit false produces a message; null or true returns an empty string. When
        // the mic setting is true, only the video is reported as off.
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

        // The first call runs the initial setup; every later call is treated as a reconnect.
        if (isFirstInit) {
            doAntMediaTask()
            isFirstInit = false
        } else {
            if (!isTutor) {
                // student has joined the session
                CoroutineScope(e1.a()).launch {

                    // Waiting for delay if tutor has ended the session
                    // then ending the poll and sending the notification accordingly.
                    delay(3000)
                    // The stored choice is resent only when the connection works and isPollActive
                    // is false; otherwise it is dropped.
                    if (isInternetWorking && !isPollActive) {
                        activePoll?.let {
                            selectedOption
                                ?.let { it1 -> onPollOptionSelected(it, it1) }
                        }
                    } else {
                        selectedOption = null
                    }
                    if (mLiveSessionViewModel.isSessionActive().not()) {
                        showMessage(getString(R.string.network_issue_tutor_end_error))
                    } else {
                        notifyPollEnded()
                    }
                }
                
                showConnectedToast(getString(R.string.connected))
                hideLiveClassStudentLoader()
                startSessionPolling()
            }
            postDelayedIfAlive({
                when {
                    isTutorMode() -> {
                        if (isRejoinPending) {
                            AppLogger.d(
                                TAG,
                                "observeInternetConnection: rejoining hms session"
                            )
                            setSessionToken("1")
                            rejoinSession()
                        }
                    }

                    isHlsPlayback -> {
                        // The player is lateinit and may never have been created, so reading it
                        // unguarded would throw UninitializedPropertyAccessException.
                        if (::simpleExoplayer.isInitialized) {
                            simpleExoplayer.playWhenReady = true
                            pendingStop = false
                        }
                        if (mLiveSessionViewModel.isHmsSession().not()) {
                            rejoinSession()
                        }
                    }
                }

                notifyPollEnded()
            }, 0)
        }

    }

    fun observeNetworkChange() {
        AppLogger.d(TAG, "observeNetworkChange: ")
        mLiveSessionViewModel.getNetworkState()?.networkAvailable?.observe(this) {
            onStageStateChanged(it)
        }
    }

    /**
     * HANDLE LIVE AND STUDENT VIEW
     */
    fun switchStudentViewToZeroLagLive() {
        AppLogger.d(TAG, "switchStudentViewToZeroLagLive: ")
        if (!isTutor) {
            // Tied to the activity lifecycle, so it is cancelled when the activity is destroyed.
            lifecycleScope.launch(e1.c()) {
                updateChatBadge()
                binding?.neStudentView?.imvNoFeed?.show()
                binding?.neStudentView?.imvVideoOff?.hide()
                binding?.lsMicTV?.show()
            }
        }
    }

    fun isHandRaiseActive(): Boolean {
        // True both while a request is pending and after it is accepted.
        return (mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ ||
                mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC)
    }

    fun buildExitDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which ->
                onExitButton(
                    dialog,
                    which
                )
            }
            .setPositiveButton(R.string.retry) { dialog, which ->
                onRetryButton(
                    dialog,
                    which
                )
            }
            .setCancelable(false).create()
    }

    fun stopScreenCapture() {
        // Stop the capture here
        AppLogger.d(TAG, "stopService: ")
        // unbindService() throws IllegalArgumentException for a connection that is not bound. The
        // flag guards it and is cleared below, so a second call only sends the stop intent.
        if (isServiceBound) unbindService(mConnection)
        val serviceIntent = Intent(this, ScreenCaptureService::class.java)
        serviceIntent.action = "STOP"
        stopService(serviceIntent)
        isServiceBound = false

    }

    /**
     * Tutors get hardware echo cancelling when the view model enables it, and video auto-resize is
     * disabled. Students always get it off and default video settings.
     */
    fun buildTrackSettings(): HMSTrackSettings {
        return if (isTutor) {
            HMSTrackSettings.Builder()
                .audio(
                    HMSAudioTrackSettings.Builder()
                        .setUseHardwareAcousticEchoCanceler(
                            isTutor &&
                                    mLiveSessionViewModel.isEchoCancellationEnabled()
                        ).build()
                )
                .video(
                    HMSVideoTrackSettings.Builder().disableAutoResize(true)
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

    companion object {
        private const val TAG: String = "@@LiveSessionActivity"
    }
}

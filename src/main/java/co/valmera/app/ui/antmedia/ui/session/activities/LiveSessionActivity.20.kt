package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import app.base.core.data.network.errors.HmsErrorCode
import app.base.core.databinding.LiveSessionBinding
import app.base.core.ui.live.events.ChatMessageModel
import app.base.core.ui.live.events.EndSessionEvent
import app.base.core.ui.live.events.MicMutedTutorEvent
import app.base.core.ui.live.events.PollCreatedEvent
import app.base.core.ui.live.events.TutorVideoDisabledEvent
import app.base.core.ui.live.events.TutorVideoEnabledEvent
import app.base.core.ui.live.session.common.HandRaiseState
import app.base.core.ui.live.session.common.hms.HmsManager
import app.base.core.ui.live.session.common.chat.ChatCountManager
import app.base.core.ui.live.session.common.viewmodel.LiveSessionViewModel
import app.base.core.ui.live.models.MessageType
import app.base.core.ui.common.utils.ViewUtils
import app.base.core.utils.AppLogger
import app.base.core.utils.DateUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSRoom
import java.util.Date
import java.util.Locale

// Excerpt of LiveSessionActivity. This part holds the activity's state fields, its create and
// destroy lifecycle, the HMS error, join and message callbacks, and the routing of chat and
// poll messages. Members used here but declared in other parts:
// fun showMessage(message: String)
// fun onHmsError(error: HMSException, errorCode: HmsErrorCode)
// fun showMessageWithIcon(message: String, iconRes: Int?)
// fun initViews()
// fun readIntentData()
// fun resetStudentState()
// fun observePolls()
// fun updateParticipants()
// fun startSession(roomId: String)
// fun rejoinSession()
// fun observeJoinSession()
// fun initChat()
// fun parseTutorMetadata(metadata: String?)
// fun observeChat()
// fun leaveSession(delayMs: Long)
// fun injectDependencies()
// fun observeHandRaise()
// fun postDelayedIfAlive(action: () -> Unit, delayMs: Long)
// fun updateControls()
// fun initListeners()
// fun initObservers()
// fun refreshSessionDetails(delayMs: Long), with a default delay
// fun showToastWithIcon(message: String, iconRes: Int?)
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    companion object

    private var isExit: Boolean = false
    var binding: LiveSessionBinding? = null
    var isCameraOn = false
    private var isTutor = false
    private var hasJoined = false
    var sessionId: String? = null
    private var viewMode = 1
    private var classId = -1
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var audioOn = false
    private var isHandRaised = false
    private var isAutoExit = false
    private var isPollActive = false
    private var hasPendingRefresh = false
    private var isAudioEnabled = false
    var lastWindowIndex = 0
    var bufferedPositionMs = 0L

    private var selectedIndex = -1
    lateinit var messageQueue: m.a.a.a

    private var mediaProjectionManager: MediaProjectionManager? = null



    override fun onCreate(bundle: Bundle?) {
        AppLogger.debug("@@LiveSessionActivity", "onCreate: ")
        f.z.a.c_2.a()
        f.z.a.c_2.f(f.z.a.s.b_2())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(bundle)
        injectDependencies()


        messageQueue = m.a.a.a()


        binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_live_session
        )
        mLiveSessionViewModel = ViewModelProvider(this, viewModelFactory).get(
            LiveSessionViewModel::class.java
        )
        binding?.setViewModel(mLiveSessionViewModel)
        binding?.lifecycleOwner = this
        readIntentData()
        initViews()
        initObservers()
        initListeners()
        initChat()
        if (isTutor) {
            mediaProjectionManager =
                getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        }
        mLiveSessionViewModel.initSession()
        observeJoinSession()
        mLiveSessionViewModel.loadSessionData()
        observeHandRaise()
        observeChat()
        observePolls()
    }



    override fun onDestroy() {
        if (!isAudioEnabled && !isPollActive) {
            if (!mLiveSessionViewModel.hasLeftSession()) leaveSession(0)

        }
        mLiveSessionViewModel.setActivityDestroyed(true)
        super.onDestroy()
    }

    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        AppLogger.error("@@LiveSessionActivity", "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}")


        lifecycleScope.launch(Dispatchers.Main) {
            handleErrorCoroutine(error, this@LiveSessionActivity)
        }
    }

    override fun onJoin(room: HMSRoom) {
        AppLogger.debug("@@LiveSessionActivity", "onJoin: ")
        hasJoined = false
        refreshSessionDetails()
        if (isTutor) {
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
                        AppLogger.error("@@LiveSessionActivity", "onJoin: startHLSStreaming; error: ${error.message} ")
                        onHmsError(
                            error,
                            HmsErrorCode.HMS_ERR_START_HLS_STREAM
                        )
                    }

                    override fun onSuccess() {
                        AppLogger.debug("@@LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                        showMessage(getString(R.string.your_live_session_is_starting_soon))
                        AppLogger.debug("@@LiveSessionActivity", "onSuccess: roomId: ${HmsManager.getHmsSdk()?.room?.roomId}")
                    }
                })

            if ((isTutor && isCameraOn) || (!isTutor && hasPendingRefresh) || isAutoExit) {
                rejoinSession()
            } else startSession(room.roomId)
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
                ?.let { parseTutorMetadata(it.metadata) }

            HmsManager.getHmsSdk()?.peers
                ?.filterNot { it.hmsRole.name.equals("studentwebrtc", ignoreCase = true) }
                ?.getOrNull(0)
                ?.let { parseTutorMetadata(it.metadata) }

           if(mLiveSessionViewModel.isReconnecting()){
                AppLogger.debug("@@LiveSessionActivity", "onJoin: student disconnect case on webrtc; pid: ${HmsManager.getHmsSdk()?.localPeer?.peerID}")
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
        AppLogger.debug("@@LiveSessionActivity", "onMessageReceived: type: ${message.type}; message:${message.message}")
        when (message.type) {
            "chat".uppercase() -> {
                if (ViewUtils.isFalse(message.sender?.isLocal)) {
                    DateUtils.formatTime(Date().time, DateUtils.DISPLAY_FORMAT).orEmpty().let { displayDate ->
                        val chatMsg = Gson().fromJson(message.message, SendNewMessage::class.java)
                        if (!mLiveSessionViewModel.isChatEnabled() && mLiveSessionViewModel.isTutorOnlyChat()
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
            "CHAT_DISABLED" -> {}


            "END_LIVE_SESSION" -> {
                if (!isTutor) ChatCountManager.instance.getEventBus().send(EndSessionEvent())
            }

            "HR_REQ_REJ" -> {
                AppLogger.debug("@@LiveSessionActivity", "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}")
                val handRaiseMessage = Gson().fromJson(message.message, HandRaiseMessage::class.java)
                if (!isTutor) {
                    AppLogger.debug("@@LiveSessionActivity", "Constants.HR_REQ_REJ: ${handRaiseMessage.userId},   ${dataManager.getCurrentUserId()}")
                    if (handRaiseMessage.userId!!.toInt() == dataManager.getCurrentUserId()) {
                        postDelayedIfAlive({
                        showMessageWithIcon(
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
                if (isTutor) showToastWithIcon(
                    getString(R.string.student_unmuted_the_mic),
                    R.drawable.ic_new_microphone_toast_on
                )
            }

            "STUDENT_MIC_MUTED" -> {
                if (isTutor) showToastWithIcon(
                    getString(R.string.student_muted_the_mic),
                    R.drawable.ic_new_microphone_toast_off
                )
            }

            "SESSION_METADATA_UPDATED" -> {
                refreshSessionDetails(0)
            }
        }
    }

}

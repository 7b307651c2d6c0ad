package co.valmera.app.ui.antmedia.ui.session.activities

import android.net.Uri
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import core.app.base.databinding.LiveSessionBinding
import core.app.base.live.session.events.ChatListUpdate
import core.app.base.live.session.ui.room.HandRaiseState
import core.app.base.live.session.ui.room.chat.ChatCountManager
import core.app.base.live.session.ui.room.sdk.HmsManager
import core.app.base.live.session.ui.room.viewmodel.LiveSessionViewModel
import core.app.base.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {
    private lateinit var whoCalledMe: String
    private var entityType: String? = null
    private var defaultRole = 1
    private var audioOn = false
    private var isWaitingForRoom = false
    private var hlsUrl: String? = null
    private var canGoBack = false
    private var isHandRaised = false
    private var pollResults = ArrayList<PollResultData>()

    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var selectedIndex = -1
    private var isTutor = false
    private var sessionToken: String? = null
    private var agoraFlag: Int? = -1
    private var isCamMuted = false
    private var isMicMuted = false
    private var sessionType = -1
    private var classId = -1
    private var roomTitle = ""
    private var hmsRoomId: String? = null
    private var createdPollData: CreatedPollData? = null

    fun handleMetaDataUpdate(data: HMSMetaDataValues) {
        // The block or unblock toast is shown once per change, because the flag is cleared right
        // after.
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
                icon = if (mLiveSessionViewModel.isBlocked()) {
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
                // For action 1, the toast appears only if the user is currently blocked.
                if (mLiveSessionViewModel.isBlocked()) {
                    showCustomToastMessage(getString(R.string.user_blocked_successfully), null)
                }
            }
            0 -> {
                showCustomToastMessage(getString(R.string.message_pinned_successfully), null)
            }
        }
        // The view model takes the new metadata only after the toasts, which read the state from
        // before this update.
        mLiveSessionViewModel.updateMetaData(data)
        runOnUiThread { runNl(data) }
    }

    fun updateCameraOption(isEnabled: Boolean) {
        // No camera switch is attempted while the camera is muted. If the local peer or its video
        // track is null, onResumeFlow still runs.
        if (!isCamMuted) {
            CoroutineScope(Dispatchers.Main).launch {
                HmsManager.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(CameraSwitchCallback(this@LiveSessionActivity, isEnabled))
                onResumeFlow()
            }
        }
    }

    fun buildDashMediaSource(uri: Uri): DashMediaSource {
        AppLogger.d("@@LiveSessionActivity", msg = "buildDashMediaSource: ")
        // A live target offset of 0 asks the player to stay at the live edge.
        return DashMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.Builder().setUri(uri).setLiveTargetOffsetMs(0).build())
    }

    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        AppLogger.d("@@LiveSessionActivity", msg = "buildHLSMediaSource: ")
        // Chunkless preparation lets HLS prepare from the playlist alone, without first loading
        // media segments.
        return HlsMediaSource
            .Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    fun getLayoutMode(): Int {
        return defaultRole
    }

    fun loadPollResults(result: PollResultDataHMS) {
        // Results replace the previous set rather than adding to it, so a repeated update never
        // duplicates options.
        if (pollResults.size > 0) {
            pollResults.clear()
        }
        result.options.forEach { options ->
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
        // The session token is compared as a string. When not joined, the posted update covers the
        // whole chat list, from 0 up to the current message count.
        if (sessionToken == "1") {
            if (!mLiveSessionViewModel.isSessionJoined()) {
                val count = ChatCountManager.getInstance().chatMessages.size
                ChatCountManager.getInstance().eventBus.post(ChatListUpdate(0, count))
            }
        }
    }

    fun adjustExoViewAspectRatio(
        width: Int,
        height: Int
    ) {
        // Runs after 100 ms and resizes only while the session is live. A null container leaves
        // the layout unchanged.
        postDelayedIfAlive({
            AppLogger.d("@@LiveSessionActivity", msg = "handleExoViewAspectRatio: ")
            if (isSessionLive) {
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
                        // The height is 0.56 of the current width, close to 16:9. For example, a
                        // width of 1080 gives 604, because toInt truncates 604.8. The width and
                        // height arguments do not affect the result.
                        params.height = (currentWidth * 0.56).toInt()
                        layoutParams = params
                    }
                }
            }
        }, 100L)
    }

    fun handleJoinResponse(response: JoinHMSSessionResponseModel) {

        hlsUrl = response.data.hlsUrl
        AppLogger.d("@@LiveSessionActivity", msg = "joinHMSSession: response received: url: $hlsUrl")
        if (isTutor) {
            postDelayedIfAlive({
                showProgressDialog(getString(R.string.joining_the_live_session))
                onEndSessionRequested()

            }, 0L)
        }
        AppLogger.d("@@LiveSessionActivity", msg = "joinHMSSession: response received: url: $hlsUrl")

        AppLogger.d("@@LiveSessionActivity", msg = "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(response.data.streamKey)
        mLiveSessionViewModel.setToken(response.data.token)
        mLiveSessionViewModel.setMeetingUrl(response.data.meetingUrl)
        mLiveSessionViewModel.setRejoinDelay(response.data.rejoinDelay)
        entityType = response.data.entityType
        // Mirroring is only ever turned on here. A false value leaves whatever was set before.
        if (response.data.screenMirroring) {
            mLiveSessionViewModel.setScreenMirroring(1)
        }
        mLiveSessionViewModel.setEchoCancellation(response.data.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(response.data.doubleStudentCount)
        setDefaultParticipantCountForTutor()
        mLiveSessionViewModel.setHideStudentCount(response.data.hideStudentCount)

        val settings = response.data
        setTopTextVisible(response.data.hideStudentCount)

            val isHybridSession = settings.hybridSession
            mLiveSessionViewModel.setHybridSession(isHybridSession)
            // Hybrid sessions always disable zero lag and hand raise, whatever the server sends.
            if (isHybridSession) {
                mLiveSessionViewModel.setZeroLag(false)
                mLiveSessionViewModel.setAllowHandraise(false)
            } else {
                mLiveSessionViewModel.setZeroLag(settings.zeroLag)
                val allowHandRaise = settings.allowHandraise
                mLiveSessionViewModel.setAllowHandraise(allowHandRaise)
                // Hand raise allowed and enabled state is seeded only when the session token is
                // "0".
                if (sessionToken == "0") {
                    mLiveSessionViewModel.setHandRaiseAllowed(allowHandRaise)
                    mLiveSessionViewModel.setHandRaiseEnabled(allowHandRaise)
                }
            }



        // Once joined, only the tutor joins the room. Others play the HLS stream, and nothing
        // plays if hlsUrl is null. When not joined, everyone joins the room.
        if (mLiveSessionViewModel.isSessionJoined()) {
            if (isTutor) {
                joinHmsRoom(response.data?.token)
            } else {
                hlsUrl?.let {
                    startPlayback(it)
                }
            }

            ChatCountManager.getInstance()
                .updateChatState(isHandRaised = isHandRaised, audioOn = audioOn)
        } else {
            joinHmsRoom(response.data?.token)
        }

        // The join-in-progress flag is cleared only after the join or playback has been started.
        mLiveSessionViewModel.setJoinInProgress(false)
        updateLeaveButtonText()
        resetHandRaiseIcon()
        restoreSession(db = response.data.metadata)

    }


    fun applyPollResults(result: ArrayList<PollResultData>) {
        // With no results, one zero entry is added per option, using its position as the index
        // ("0", "1", …). This changes the caller's list, which is the pollResults field when
        // called from loadPollResults.
        if (result.size == 0) {
            createdPollData?.optionList?.let {
                it.forEachIndexed { index, i ->
                    result.add(PollResultData(index.toString(), 0f, 0))
                }
            }
        }

        // Options are labelled by list position, not by their index: three options become "A.",
        // "B." and "C.". Percent and selection are copied only from the result whose index equals
        // the option's index. An option with no match keeps its earlier values.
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
            getPollViewModel().setPollLoading(false)
            mLiveSessionViewModel.updatePollResults(createdPollData)
            Log.i("@@LiveSessionActivity", "setPollResult: Poll Result Data ==> $createdPollData")
        }
        // Set even when there is no createdPollData and nothing was applied.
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
                // Any other state, including null, clears the raised hand when the view model
                // reports no active hand raise. The icon is reset either way.
                if (mLiveSessionViewModel.getHandRaiseState().hr.not()) {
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
        // toString on a null text yields "null", not an empty string. The same happens for a
        // missing PARAM_LIST extra below.
        val yourString: String = binding?.controls?.titleText?.text.toString()
        val courseDetails = mLiveSessionViewModel.getCourseDetails()
        // Missing course details are passed as empty strings.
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
                yourString,
                classId,
                whoCalledMe,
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
        // Only 0 shows the speaker as off. Every other value shows it as on.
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
}

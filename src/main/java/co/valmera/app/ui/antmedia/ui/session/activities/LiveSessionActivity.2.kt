package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.core.view.isVisible
import app.core.main.databinding.LiveSessionBinding
import app.core.main.logging.AppLogger
import app.core.main.ui.live.events.ChatDisabledEvent
import app.core.main.ui.live.events.ChatEnabledEvent
import app.core.main.ui.live.session.common.HandRaiseState
import app.core.main.ui.live.session.common.chat.ChatCountManager
import co.valmera.app.ui.antmedia.ui.session.activities.BitratePopupMenu
import app.core.main.ui.live.session.common.viewmodel.LiveSessionViewModel
import app.core.main.ui.utils.extensions.hide
import app.core.main.ui.utils.extensions.isValid
import app.core.main.ui.utils.extensions.show
import c.b.a.c_2
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.LiveCourseDetails
import co.valmera.app.data.model.liveClasses.LiveSessionCourseDetails
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var connectionHandler: c_2? = null
    private var bufferedPositionMs: Long = 0

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isTutor = false
    private var audioOn = false
    private var isVideoMuted = false
    private var hasPendingRefresh = false
    private var isMicMuted = false
    private var isCameraOn = false
    private var isCamMuted = false
    private var isMuted = false
    private var isCameraOff = false

    private var binding: LiveSessionBinding? = null

    private var classId:Int = -1
    private var courseName: String = ""
    private var createdPollData: CreatedPollData? = null
    private var selectedIndex = -1
    private var viewMode: Int = 1

    private var bitratePopupMenu: BitratePopupMenu? = null

    private var defaultTitle: String = ""
    private var bitrateIndex: Int = -1
    private var sessionToken:String? = null
    private var isRecording2: Boolean = false

    private fun LiveSessionActivity.onRoleChanged(state: HandRaiseState) {
        applyHandRaiseState(state)
    }

    private fun LiveSessionActivity.onMetaDataUpdated(values: HMSMetaDataValues?) {
        val blockedUserIds = values?.blockedUserIds
        val blocked: Boolean
        // Blocked is judged by matching the user id, as a string, against the list. With no list
        // the user counts as not blocked.
        if (blockedUserIds != null) {
            blocked = blockedUserIds.contains(getDataManager().getUserId().toString())
            // A non-tutor who is blocked, or whose hand raise is off, has the raise withdrawn and
            // the icon reset.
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

        // Both blocks set the status text. When cam is present its block runs second, so the final
        // text is built from cam.
        values!!.mic?.let {
            setMicIndicatorVisible(it)
            setStatusText(buildStatusText(values.cam))
        }
        values.cam?.let {
            setLocalVideoVisible(it)
            setStatusText(buildStatusText(it))
            setAvatarVisible(!it)
        }
        // Hand raise stays enabled while a raise is still in flight, even when the server flag hr
        // is false.
        mLiveSessionViewModel.setHandRaiseEnabled(values.hr||mLiveSessionViewModel.isHandRaiseInFlight())
        AppLogger.debug("@@LiveSessionActivity", "Handraise condition Values: ${values.hr} && ${!blocked} && ${binding?.handRaiseGroup?.isVisible == true}                && ${mLiveSessionViewModel.isHandRaiseOn()}")
        mLiveSessionViewModel.setHandRaiseFromServer(values.hr)
        refreshVideoView()
        val chat = values.chat
        // Chat enable and disable events are posted only for non-tutors. Tutors keep chat whatever
        // the flag says.
        if(!isTutor){
            if (chat){
                ChatCountManager.getInstance().bus.post(ChatEnabledEvent())
            } else {
                ChatCountManager.getInstance().bus.post(ChatDisabledEvent())
            }
        }
    }

    private fun LiveSessionActivity.onMetaDataMicCam(values: HMSMetaDataValues?) {
        if (values != null) {
            values.cam?.let {
                // Only false values are applied, so cam or mic is switched off here and never on.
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

    private fun LiveSessionActivity.onHandRaiseChanged(value: Boolean) {
        // True resets hand raise to HR_NONE and mutes. Status 96 shows the rejected toast and 97
        // the ended toast.
        if (value) {
            if (mLiveSessionViewModel.getRaiseHandStatus() == 96) {
                this.showCustomToastMessage(this.getString(R.string.raise_hand_request_rejected), R.drawable.ic_new_hand_raise_message)
            } else if (mLiveSessionViewModel.getRaiseHandStatus() == 97) {
                this.showCustomToastMessage(this.getString(R.string.raise_hand_request_ended), R.drawable.ic_new_hand_raise_message)
                // On the ended path the player view is shown again and playback resumes on the
                // main thread.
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

            // On the accepted path, after 1000 ms the player is hidden and paused and the surface
            // view is shown.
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
        // Only a false stage state acts. It clears the hand raise flag and block before the
        // eligibility check.
        if (!state) {
            mLiveSessionViewModel.getSessionState()?.handRaiseLiveData?.m(false)
            mLiveSessionViewModel.getSessionState()?.isHandRaiseBlocked = false
            // A tutor turns the camera and stage back on. A student instead marks a refresh as
            // pending.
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
        // The raised hand count is stored in bitrateIndex before the bitrate text is refreshed.
        bitrateIndex = count
        updateBitrateText()
    }

    private fun LiveSessionActivity.onCourseEnded(details: LiveCourseDetails) {
        finish()
    }

    private fun LiveSessionActivity.onCourseDetails(courseData: LiveSessionCourseDetails) {
        mLiveSessionViewModel.setCourseData(courseData.data.course)
        // The course name and chat badge are shown only for a live course that is not active.
        if(mLiveSessionViewModel.isLiveCourse()) {
            if(!mLiveSessionViewModel.isCourseActive()) {
                binding?.tvCourseName?.show()
                binding?.chatLayout?.tvChatBadge?.show()
            }
        }
    }

    private fun LiveSessionActivity.observeParticipantCount(count: Int) {
        AppLogger.debug("@@LiveSessionActivity", "observeParticipantCount: $count")
        // The update is applied 2000 ms later and skipped if the activity is gone. In tutor mode
        // one is taken off the count, floored at zero: 5 shows "4", while 1 or 0 shows "0".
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
        binding?.participantCountLayout?.root?.hide()
    }

    private fun LiveSessionActivity.onChatToggled(chatGone: Boolean?) {
        disposeStatsObservers()
    }

    private fun LiveSessionActivity.onPendingActionDue() {
        runPendingAction()
    }

    private fun LiveSessionActivity.onJoinResponseV3(response: JoinHmsSessionResponseV3) {
        joinHmsSession(response)
        // The HLS path runs after the join, and only when the response carries a valid HLS URL.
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
        if (model!!.data.hlsUrl.isValid()) {
            handleHlsUrl()
        }
    }
}

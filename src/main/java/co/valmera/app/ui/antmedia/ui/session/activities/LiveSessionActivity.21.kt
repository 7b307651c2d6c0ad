package co.valmera.app.ui.antmedia.ui.session.activities

import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import shared.app.core.databinding.LiveSessionBinding
import shared.app.core.logging.AppLogger
import shared.app.core.ui.common.utils.ViewUtils
import shared.app.core.ui.live.session.hms.HandRaiseState
import shared.app.core.ui.live.session.hms.chat.ChatCountManager
import shared.app.core.ui.live.session.hms.manager.HmsManager
import shared.app.core.ui.live.session.hms.viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    /**
     * The binding is nullable, so posted callbacks reach views through a safe call.
     */
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var selectedIndex: Int = -1
    private var isCamMuted = false
    private var isMicMuted = false
    /**
     * This flag picks the tutor or student branch throughout the peer callbacks.
     */
    private var isTutor = false
    private var sessionId: String? = null
    private var isRecording = false
    private var isHlsPlaying = false
    private var description1View: TextView? = null
    private var bufferedPositionMs: Long = 0L
    private var classId: Int = -1

    // Handles HMS peer updates (join, leave, metadata change and role change)
    // and the hand-raise and tutor state they drive.
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: type : ${type.name}; name: ${peer.name}; role: ${peer.hmsRole.name}")

        when (type) {
            HMSPeerUpdate.PEER_LEFT -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: ${peer.name}; cid: ${peer.customerUserID}; pid: ${peer.peerID}")
                // An invalid customer ID ends the whole callback, so the tutor-disconnection
                // handling below is skipped too.
                if (!ViewUtils.isValidCustomerId(peer.customerUserID)) return

                // Any of the three student roles counts as 1; every other role, the tutor
                // included, counts as 0. This value is stored in the Events entry and decides the
                // branches below.
                val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")

                // A tutor records only students leaving. A student records every peer that leaves.
                if ((isTutor && userTypeEvent == 1) || !isTutor) {
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; ${peer.customerUserID}; ${peer.getPeerID()};")

                    // The participant is matched by peer ID and the first match is taken.
                    val participantToRemove = ChatCountManager.instance.participants.filter { it.hmsPeer?.peerID == peer.getPeerID() }.firstOrNull()
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${participantToRemove?.name}")

                    // On the tutor side the leave event is recorded only if the peer is still in
                    // the participant list. A student records it even when no match is found.
                    if ((isTutor && participantToRemove != null) || !isTutor) {
                        // If the leaving student's hand raise had been accepted, clear the
                        // accepted flag so another raise can be accepted.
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

                // For a student, any non-student role leaving shows the tutor-ended error, not
                // only the "tutor" role.
                if (userTypeEvent == 0 && !isTutor) {
                    // The tutor has left the session
                    lifecycleScope.launch(Dispatchers.Main) {
                        showErrorMessage(getString(R.string.network_issue_tutor_end_error))
                    }
                }

                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                // For handling tutor disconnection in hand raise session
                if (!isTutor) {
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                    if (peer.hmsRole.name == "tutor") {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                        // Only a student currently promoted to "studenthandraise" loses the stage
                        // when the tutor drops. The state goes through withdraw, then the raise is
                        // hidden, then it resets to HR_NONE.
                        if (HmsManager.getSdk()?.getLocalPeer()?.hmsRole?.name == "studenthandraise") {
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
                if (ViewUtils.isValidCustomerId(peer.customerUserID)) {
                    val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0

                    // The participant list is refreshed for every valid join, before any role
                    // checks.
                    refreshParticipants()
                    
                    // UI work is launched on the main dispatcher. The status text and poll state
                    // change only if the session reports it is connected.
                    if (userTypeEvent == 0 && !isTutor) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            if(mLiveSessionViewModel.isConnected()){
                                updateStatusText(getString(R.string.connected))
                                refreshPollState()
                            }
                        }
                    }

                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        handlePeerJoined(userTypeEvent, peer)
                    }

                    if (userTypeEvent == 0 && !isTutor) {
                        // For tutor already joined while joining status update
                        if (ViewUtils.hasMetadata(peer.metadata)) {
                            AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: ${peer.metadata}")
                            // A tutor who was already in the room when this student joined has
                            // their metadata applied here, only once. After that, isTutorConnected
                            // stops it being reapplied.
                            if(!mLiveSessionViewModel.isTutorConnected()) {
                                saveTutorMetadata(peer.metadata)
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
                    val gson = GsonBuilder().create()
                    // Gson returns null for null or empty metadata, and that case skips the whole
                    // block.
                    val data: HmsStudentMetaData? = gson.fromJson(metaData, HmsStudentMetaData::class.java)
                    if (data != null) {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${ChatCountManager.instance.participants.size}")
                        if (ChatCountManager.instance.participants.size > 0) {
                            ChatCountManager.instance.participants.forEach { participant ->
                                if (peer.customerUserID == participant.hmsUniqueID) {
                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${data.handraiseStatus}")
                                    participant.studentMetaData = data

                                    // A student withdrawing an accepted raise is moved back to the
                                    // role from getPeerRole, which must be non-null here. The
                                    // change goes through HMSActionResultListener, and the result
                                    // is only logged.
                                    if (data.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name) {
                                        val role = mLiveSessionViewModel.getPeerRole()
                                        HmsManager.getSdk()?.changeRoleOfPeer(peer, role!!, true, object : HMSActionResultListener {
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

                                            // The yellow notification icon is shown only while the
                                            // participants view isn't added. The view work is
                                            // posted rather than run inline.
                                            if(!participantsViewModel.isAdded()) {
                                                postDelayedIfAlive({
                                                    binding?.ivHandRaiseNotification?.let { view ->
                                                        Glide.with(this@LiveSessionActivity).load(R.drawable.ic_new_hand_raise_yellow).into(view)
                                                    }
                                                    binding?.ivHandRaiseNotification?.let { view ->
                                                        ViewUtils.showView(view)
                                                    }
                                                }, 0L)
                                            }

                                            // The sound plays only when notifications are allowed
                                            // and sound is enabled.
                                            if (mLiveSessionViewModel.isNotificationAllowed()) {
                                                if (mLiveSessionViewModel.isSoundEnabled()) {
                                                    MediaPlayer.create(this, R.raw.hand_raise_notication_sound).start()
                                                }
                                            }
                                        }
                                    } else if (data.handraiseStatus == HandRaiseState.HR_REQ_WITHDRAW.name) {
                                        postDelayedIfAlive({
                                            binding?.ivHandRaiseNotification?.let { view ->
                                                ViewUtils.hideView(view)
                                            }
                                        }, 0L)
                                    }
                                    // The participant is pushed to the view model on every
                                    // matching status change, including statuses not handled
                                    // above.
                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                } else if (peer.hmsRole.name == "tutor") {
                    val gson = GsonBuilder().create()
                    val data = gson.fromJson(metaData, HMSMetaData::class.java)
                    // Both branches act only when the flag actually flips, so repeated tutor
                    // metadata with the same value shows no toast again.
                    if (data.isHandraiseEnable == "HANDRAISE_DISABLED") {
                        if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                            mLiveSessionViewModel.setHandRaiseEnabled(false)
                            mLiveSessionViewModel.setHandRaiseFeatureEnabled(false)
                            val message = getString(R.string.tutor_has_disabled_handraise)
                            showCustomToastMessage(message, R.drawable.ic_new_hand_raise_message)
                        }
                    } else if (data.isHandraiseEnable == "HANDRAISE_ENABLED") {
                        if (!mLiveSessionViewModel.isHandRaiseEnabled()) {
                            mLiveSessionViewModel.setHandRaiseEnabled(true)
                            mLiveSessionViewModel.setHandRaiseFeatureEnabled(true)
                            // The local user, if not the selected participant, gets the raise-hand
                            // button back, but only while the bottom sheet is visible when the
                            // post runs.
                            if(!mLiveSessionViewModel.isSelectedParticipant(dataManager.getUserId().toString())){
                                if (mLiveSessionViewModel.isSoundEnabled()) {
                                    if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                        postDelayedIfAlive({
                                            val isBottomShetShowing = binding?.layoutBottomSheet?.let { bottomSheet ->
                                                bottomSheet.visibility == View.VISIBLE
                                            } ?: false
                                            if (isBottomShetShowing) {
                                                binding?.ivHandRaise?.let {
                                                    ViewUtils.showView(it)
                                                }
                                            }
                                        }, 0L)
                                    }
                                }
                            }
                        }
                    }

                    // Poll results are applied on every tutor metadata change, whatever the
                    // hand-raise field holds.
                    data.pollResults?.let { loadPollResults(it) }
                }
            }
            HMSPeerUpdate.ROLE_CHANGED -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")
                // Updating hand raise status on student end
                val data = GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)

                if (!isTutor) {
                    // The local student was moved back to a plain student role. Any hand-raise
                    // status clears to HR_NONE, and a rejection also shows a toast.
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
                        // A pending hand-raise request keeps the view updated. Otherwise the
                        // request is cleared and the view hidden.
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

}

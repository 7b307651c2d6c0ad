package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.res.Configuration
import android.os.CountDownTimer
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import core.app.shared.databinding.LiveSessionBinding
import core.app.shared.ui.common.extensions.ViewUtils
import core.app.shared.ui.live.session.hms.HandRaiseState
import core.app.shared.ui.live.session.hms.components.ParticipantsViewModel
import core.app.shared.ui.live.session.hms.components.PollViewModel
import core.app.shared.ui.live.session.hms.components.StatsReporter
import core.app.shared.ui.live.session.hms.participants.ChatCountManager
import core.app.shared.ui.live.session.hms.repository.SessionRepository
import core.app.shared.ui.live.session.hms.sdk.manager.HmsManager
import core.app.shared.ui.live.session.hms.viewmodel.LiveSessionViewModel
import core.app.shared.utils.AppLogger
import core.app.shared.utils.rx.SchedulerProvider
import javax.inject.Inject
import kotlinx.coroutines.launch
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import me.toptas.fancyshowcase.FancyShowCaseView

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener{
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var sessionRepository: SessionRepository? = null
    private var paramList = ParamList()
    private var selectedIndex: Int = -1
    private var previousIndex: Int = -1
    private var viewMode = 1
    private var courseName = ""
    private var snackbar: Snackbar? = null
    private var isTutor = false
    private var isWaitingForRoom: Boolean = false
    private var isRecording: Boolean = false
    private var sessionStarted: Boolean = false
    private var createdPollData: CreatedPollData? = null
    private var selectedOption: OptionData? = null
    private var messageQueue: m.a.a.a? = null
    val participantsViewModel: ParticipantsViewModel by lazy { ParticipantsViewModel() }
    val pollViewModel: PollViewModel by lazy { PollViewModel() }
    private var countDownTimer: CountDownTimer? = null
    val statsReporter: StatsReporter by lazy { StatsReporter() }
    private lateinit var userName: String
    private var isPollPending = false

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    fun switchToHandRaiseView() {
        AppLogger.d("@@LiveSessionActivity", "switchViewToWebRtc: isWebRtc requested:")

        // This runs in lifecycleScope, so it is cancelled with the activity. The current stream
        // stops only when WebRTC was requested, and it stops before the hand-raise view is
        // prepared.
        lifecycleScope.launch {
            if (mLiveSessionViewModel.isWebRtcRequested()) {
                stopCurrentStream()
            }
            prepareHandRaiseView()
            binding?.surfaceViewRenderer?.let { ViewUtils.makeVisible(it) }
            binding?.handRaiseLayout?.handRaiseImage?.let { ViewUtils.makeVisible(it) }
            binding?.handRaiseLayout?.handRaiseText?.let { ViewUtils.makeInvisible(it) }
        }
    }

    fun getSessionRepository(): SessionRepository? = sessionRepository

    /**
     * An override always wins: with isOverridden true, a null overrideValue reads as false.
     * Without an override, a missing state or enabled value reads as true.
     */
    fun isSessionStreamEnabled() =
        if (mLiveSessionViewModel.getSessionStreamState()?.isOverridden == true)
            mLiveSessionViewModel.getSessionStreamState()?.overrideValue == true
        else
            mLiveSessionViewModel.getSessionStreamState()?.enabledState?.value ?: true

    fun observeParticipantCount() {
        AppLogger.d("@@LiveSessionActivity", "observeParticipantCount: ")
        // The observer is tied to this activity's lifecycle. Each call adds another observer.
        mLiveSessionViewModel.getParticipantCount().observe(this, Observer {
            onParticipantCountChanged(this@LiveSessionActivity, it)
        })
    }

    /**
     * The timer is always cancelled. While isPollPending is set, the created poll survives this
     * call and only the flag is reset, so the next call clears it. The selected option, the
     * submitted flag and the room wait always reset.
     */
    fun clearPollState() {
        countDownTimer?.cancel()
        if (!isPollPending)
        {
            createdPollData = null
            mLiveSessionViewModel.updateCreatedPoll(null)
        }

        selectedOption = null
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
        // The toast is requested before finish so the message outlives the activity.
        finish()
    }

    fun finishWithRequiredPermissionError() {
        showToastMessage(getString(R.string.required_permission), 1)
        finish()
    }

    /**
     * Only the showcase id matching the current role is checked, tutor or student.
     */
    fun isShowcaseCompleted(): Boolean {

        if (isTutor && FancyShowCaseView.a(this)
                .l(getString(R.string.openvidu_showcase_tutor_overview_id)).a().y()
        ) {
            return true
        }

        if (!isTutor && FancyShowCaseView.a(this)
                .l(getString(R.string.openvidu_showcase_student_overview_id)).a().y()
        ) {
            return true
        }

        return false

    }

    fun getSessionStarted(): Boolean = sessionStarted

    fun isLiveSessionFragmentShowing(): Boolean {
        val showing = binding?.liveSessionContainer?.visibility == View.VISIBLE
        AppLogger.d("@@LiveSessionActivity", "isShowingLiveSessionFragment: ${showing}")
        return showing
    }


    /**
     * Tutors always collect RTC stats. Students collect them only while WebRTC is requested or
     * active, and otherwise use the player event collector.
     */
    fun observeStats() {
        AppLogger.d("@@LiveSessionActivity", "observeStats: ")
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

    /**
     * With no SDK instance this returns without registering, and no RTC stats arrive.
     */
    fun registerRtcStatsObserver() {
        val hmsSdk = HmsManager.getHmsSdk() ?: return
        hmsSdk.addRtcStatsObserver(object : HMSStatsObserver {
            override fun onLocalAudioStats(
                audioStats: HMSLocalAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onLocalAudioStats: $audioStats")
                // Local stats reach the view model only in tutor mode. The remote callbacks below
                // forward only when not in tutor mode. The role is read when each callback fires,
                // not at registration.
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

    /**
     * The indicator is the inverse of visibility. Control visibility is refreshed only when video
     * turns on.
     */
    fun setLocalVideoVisible(visible: Boolean) {
        if (visible) {
            binding?.localVideoIndicator?.let { ViewUtils.makeGone(it) }
            updateControlsVisibility()
        } else {
            binding?.localVideoIndicator?.let { ViewUtils.makeVisible(it) }
        }
    }

    /**
     * Any existing participant with the same customer user id gets an event carrying newState
     * before the new peer is added. That can match more than one earlier entry.
     */
    fun handlePeerJoined(newState: Int, peer: HMSPeer) {
        ChatCountManager.getInstance().getParticipantList().forEach {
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

                ChatCountManager.getInstance().postEvent(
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

                // An earlier entry whose hand raise was accepted clears the accepted flag, so the
                // rejoined peer starts without it.
                if (it.studentMetaData?.handraiseStatus == HandRaiseState.HR_ACC.name) mLiveSessionViewModel.setHandRaiseAccepted(
                    false
                )
            }
        }


        // The tutor flag is true only when the role name is exactly "tutor". The customer user id
        // is passed both as the third and the last field.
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

    /**
     * This is true only when courseName equals one of the three connectivity messages. Any other
     * text returns false whatever the snackbar state.
     */
    fun isConnectivitySnackbarShowing(): Boolean {
        if (snackbar?.K() == true &&
            courseName == getString(R.string.waiting_for_video)
        ) return true
        if (snackbar?.K() == true &&
            courseName == getString(R.string.no_internet_error)
        ) return true
        if (snackbar?.K() == true &&
            courseName == getString(R.string.tutor_facing_connectivity_issues)
        ) return true

        return false
    }

    fun toggleAspectRatio() {
        AppLogger.d("@@LiveSessionActivity", "onAspectRatioChangeCalled: ")
        // Active WebRTC uses its own toggle. Otherwise any resize mode other than 1 becomes 1.
        if (mLiveSessionViewModel.isWebRtcActive()) toggleWebRtcAspectRatio() else {
            // Switches the player between resize modes 1 and 0
            if (binding?.playerView?.resizeMode == 1) {
                binding?.playerView?.resizeMode = 0
            } else {
                binding?.playerView?.resizeMode = 1
            }
        }
    }

    /**
     * As with video, the mic indicator is shown only while the mic is not visible.
     */
    fun setMicIndicatorVisible(visible: Boolean) {
        if (visible) {
            binding?.micIndicator?.let { ViewUtils.makeGone(it) }
        } else {
            binding?.micIndicator?.let { ViewUtils.makeVisible(it) }
        }
    }

    /**
     * With a target, the showcase is anchored to it and uses the radius. Without one, the radius
     * is ignored. Nothing is queued while messageQueue is null.
     */
    fun showFancyShowcase(
        target: View?,
        title: String,
        contentStyle: m.a.a.e.e_2,
        shape: m.a.a.e.b_2,
        radius: m.a.a.b_2
    ) {

        if (target != null) {
            messageQueue?.b(
                FancyShowCaseView.a(this).c(R.layout.fancyshowcase_template, contentStyle)
                    .j(target)
                    .l(title)
                    .k(radius)
                    .g(true)
                    .b(true)
                    .e(shape)
                    .d()
                    .h(resources.getColor(R.color.colorPrimary)).i(5)
                    .f(false).a()
            )
        } else {
            messageQueue?.b(
                FancyShowCaseView.a(this).c(R.layout.fancyshowcase_template, contentStyle)
                    .l(title)
                    .g(true)
                    .b(false)
                    .e(shape)
                    .d()
                    .h(resources.getColor(R.color.colorPrimary)).i(5)
                    .f(false).a()
            )
        }

    }

    fun isTutorMode(): Boolean = isTutor

    fun handleMetaDataFailure() {
        AppLogger.d("@@LiveSessionActivity", "onHmsSessionMetaDataFailure: ")
    }

    fun setParticipantsViews() {
        AppLogger.d("@@LiveSessionActivity", "setParticipantsViews: ")
        // This posts to the main thread, so callers on other threads can use it.
        runOnUiThread {
            updateParticipantsViews(this)
        }
    }

    fun applyMetaDataValues(values: HMSMetaDataValues) {
        if (values.mic != null) {
            setStatusText(buildStatusText(values.cam, true))
        }

        // A null cam leaves the status text and the avatar unchanged.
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
        // The join state is initialised before any observer is attached and before the join
        // request goes out.
        mLiveSessionViewModel.initJoinSession()
        // API version 1 reads the V3 join response. Every other version reads the older response,
        // and only one of the two is observed.
        if(getDataManager().getJoinSessionApiVersion()==1)
        {
            mLiveSessionViewModel.getJoinSessionV3Response()
                .observe(this@LiveSessionActivity, Observer {
                    onJoinSessionV3Response(this@LiveSessionActivity, it)
                })
        }else{

            mLiveSessionViewModel.getJoinSessionResponse()
                .observe(this@LiveSessionActivity, Observer {
                    onJoinSessionResponse(this@LiveSessionActivity, it)
                })
        }

        mLiveSessionViewModel.joinSession(paramList)
    }

}

package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import c.b.a.c_2
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.GsonBuilder
import core.app.shared.databinding.LiveSessionBinding
import core.app.shared.data.analytics.events.AnalyticsTracker
import core.app.shared.data.analytics.events.HmsErrorCode
import core.app.shared.ui.common.extensions.hide
import core.app.shared.ui.common.extensions.invisible
import core.app.shared.ui.common.extensions.visible
import core.app.shared.ui.live.session.hms.HandRaiseState
import core.app.shared.ui.live.session.hms.dialog.ParticipantCountLayoutBinding
import core.app.shared.ui.live.session.hms.sdk.HmsManager
import core.app.shared.ui.live.session.hms.viewmodel.LiveSessionViewModel
import core.app.shared.utils.AppLogger
import core.app.shared.utils.CrashReporter
import core.app.shared.utils.DateFormats
import core.app.shared.utils.DateUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import org.json.JSONObject

class LiveSessionActivity : BaseActivity(),
    Player.Listener,
    MediaSourceFactory,
    HMSUpdateListener,
    View.OnClickListener {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var mChatMessage: MutableList<String> = ArrayList()
    private var selectedOption: Int = -1
    private var isTutor: Boolean = false
    /**
     * A value of -1 means no class is set; initSession relies on this.
     */
    private var classId = -1
    private var sessionToken: String? = null
    private var agoraFlag: Int? = -1
    private var connectionHandler: c_2? = null
    private var joinDialog: c_2? = null
    private var alertDialog: c_2? = null
    private var sessionType: Int = -1
    private var isHandraiseEnabled: Boolean = false
    private var startTimeMillis: Long = 0
    private var roomTitle: String = ""
    private var hmsRoomId: String? = null
    private var defaultStreamUrl: String = ""
    private var isExoRestarting: Boolean = false
    private var playerEventsCollector: PlayerEventsCollector? = null
    private var isRecording: Boolean = false
    private var isHlsDisposed = false
    private var isCameraOn: Boolean = false
    private var binding: LiveSessionBinding? = null
    private var paramList: ParamList = ParamList()


    private fun observeErrors() {
        AppLogger.d("@@LiveSessionActivity","observeError: ")
        // The three dialogs are built before any observer is attached, so they already exist when
        // the first error is delivered.
        connectionHandler = buildExitRetryDialog()
        joinDialog = createAlertDialog()
        alertDialog = getSelectedOption()

        mLiveSessionViewModel.mStartErrorLiveData.observe(this) { message ->
            onStartError(message)
        }
        mLiveSessionViewModel.mJoinErrorLiveData.observe(this) { message ->
            onJoinError(message)
        }

        mLiveSessionViewModel.mErrorResponseLiveData.observe(this) { response ->
            onStartErrorResponse(response)
        }
    }

    private fun reportError(error: ExoPlaybackException, addSnackBar: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "reportError")
        if (addSnackBar)
            // The code shown is "10" followed by the ExoPlayer type constant, so a source error
            // (0) shows "100" and a renderer error (1) shows "101".
            showSnackbar(getString(R.string.label_error_live_error, "10${error.type}"))
        val eventProperties = HashMap<String, Any>()
        eventProperties["class_started"] = mLiveSessionViewModel.isClassStarted()
        // A null agoraFlag is recorded as -1, the same value as the initial "unset" state.
        eventProperties["is_agora"] = agoraFlag ?: -1
        // "hms_streaming_state" is added only when both the SDK and its room exist.
        HmsManager.getHmsSdk()?.getRoom()?.hlsStreamingState?.let { eventProperties["hms_streaming_state"] = it.running }
        val stackTrace: String = Log.getStackTraceString(error)

        AppLogger.d("@@LiveSessionActivity", "2. stackTrace: $stackTrace")
        // Initialize a JSONObject
        val jsonObject = JSONObject()
        jsonObject.put("stackTrace", stackTrace)
        eventProperties["exception"] = jsonObject

        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                eventProperties["error_type"] = HmsErrorCode.EXO_ERR_TYPE_SOURCE.name
                // ExoPlaybackException allows only the accessor that matches its type, so each
                // branch reads only its own typed exception; any other accessor would throw.
                eventProperties["ex_msg"] = error.sourceException.message.toString()
                // A missing cause is recorded as the string "null", so "ex_c_msg" always holds a
                // value.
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
                // Remote errors have no typed accessor, so the message and cause come from the
                // exception itself.
                eventProperties["ex_msg"] = error.message.toString()
                eventProperties["ex_c_msg"] = error.cause?.message.toString()
            }
        }

        // The analytics event is sent before the exception goes to the crash reporter, so it is
        // recorded even if that report fails.
        AnalyticsTracker.trackEvent("live_error", eventProperties, this)
        CrashReporter.logException(error)
    }

    private fun refreshVideoView() {
        // Tutors always see the status view. Students see the live indicator only while the live
        // container is visible and the stream is active or has started.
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
            updateChatBadge()
            // Posting with zero delay runs the disposal on a later turn of the message loop, after
            // updateChatBadge has returned.
            postDelayed(DisposeHlsViewRunnable(this@LiveSessionActivity), 0)
        }

    }

    private fun initSession() {

        AppLogger.d("@@LiveSessionActivity", "initSession: ")
        // Nothing happens while classId is still -1.
        if (classId != -1) {
            // For example, "Physics 10:30" for a room titled "Physics"; the exact format comes
            // from TIME_STAMP_FORMAT. Only createSession receives this value.
            val timeStamp =
                roomTitle + " " + DateUtils.getFormattedDate(
                    Calendar.getInstance().timeInMillis,
                    DateFormats.TIME_STAMP_FORMAT
                )
            // Once the HLS view has been disposed, the room session is restarted and the join and
            // create flows below are skipped.
            if (isHlsDisposed) {
                mLiveSessionViewModel.startRoomSession()
                return
            }

            // Only the value 1 selects the HMS path; any other value uses the existing-session or
            // create-session requests.
            if (dataManager.getHmsEnabled() == 1) {
                if (isTutor) {
                    if (paramList.rejoin) {
                        // The observer is attached before the request so the result reaches
                        // onExistingSessionLoaded.
                        mLiveSessionViewModel.mExistingSessionLiveData.observe(this) { model ->
                            onExistingSessionLoaded(model)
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
                        onExistingSessionRestored(model)
                    }
                    mLiveSessionViewModel.getExistingSession(classId, agoraFlag)
                } else {
                    mLiveSessionViewModel.mExistingSessionLiveData.observe(this) { model ->
                        onExistingSessionReady(model)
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

    /**
     * Each entry of mChatMessage is passed as a permission name. The result comes back with
     * request code 16.
     */
    fun requestPermissions() {
        ActivityCompat.requestPermissions(
            this,
            mChatMessage.toTypedArray(),
            16
        )
    }

    private fun showHideSessionControls() {
        AppLogger.d("@@LiveSessionActivity", "showHideSessionControls: ")
        if (binding?.sessionControls?.root?.visibility == View.VISIBLE) {
            binding?.sessionControls?.root?.visibility = View.GONE
            binding?.sessionControls?.tvSessionTitle?.invisible()
            binding?.bottomControls?.root?.hide()
        } else {
            binding?.sessionControls?.root?.visibility = View.VISIBLE
            binding?.sessionControls?.root?.visibility = View.VISIBLE
            binding?.sessionControls?.tvSessionTitle?.visible()
            if (binding?.bottomControls?.root?.visibility == View.VISIBLE) binding?.bottomControls?.root?.visible()
        }
    }

    fun disposeSideMenu() {
        AppLogger.d("@@LiveSessionActivity", "disposeSideMenu: ")
        val cursor: Fragment? =
            supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // The container is hidden only when a fragment was actually present in it.
        if (cursor != null) {
            supportFragmentManager
                .beginTransaction()
                .q(cursor)
                .i()
            binding?.fragmentContainer?.hide()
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
                val metaData =
                    GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
                // A peer with null metadata yields a null result from Gson and is skipped.
                metaData?.let {
                    AppLogger.d("@@LiveSessionActivity", "onJoin: metaData for ${peer.name} is ${metaData.handraiseStatus}")
                    if (metaData.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name || metaData.handraiseStatus == HandRaiseState.HR_ACC.name) {
                        AppLogger.d("@@LiveSessionActivity", "onJoin: inside = changing role")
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
            // No status is shown once the session has ended.
            if (!mLiveSessionViewModel.isSessionEnded()) {
                binding?.tvHmsStatus?.text = statusMessage
                binding?.tvHmsStatus?.hide()
                binding?.llStatusContainer?.hide()
                // Students get an empty secondary line, and only tutors use it.
                val statusNot = if (isTutorMode()) getString(R.string.interact_with_your_students_live_in_the_chat) else ""

                if (isTutorMode()) {
                    try {
                        // The participant dialog is created and shown once; later calls update its
                        // text in place.
                        if (getSessionRepository() == null) {
                            setSessionRepository(ParticipantCountLayoutBinding.newInstance(statusMessage,statusNot))

                            getSessionRepository()?.show(
                                this@LiveSessionActivity.supportFragmentManager,
                                "@@LiveSessionActivity"
                            )
                        } else {
                            getSessionRepository()?.updateStatus(statusMessage,statusNot)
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
        // Tutors and RTC sessions report through the RTC stats observer. HLS viewers report
        // through the player events collector instead.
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
        stopExoplayer()
        // The flags are cleared only after the player has been rebuilt.
        initExoPlayer()
        isExoRestarting = false
        isHandraiseEnabled = false
    }
}

package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import core.app.main.data.remote.analytics.AnalyticsTracker
import core.app.main.data.remote.analytics.HmsErrorCode
import core.app.main.databinding.LiveSessionBinding
import core.app.main.ui.batch.liveclass.model.EndClassRequestModel
import core.app.main.ui.common.utils.dialogs.ConfirmDialogFragment
import core.app.main.ui.common.utils.dialogs.DialogFactory
import core.app.main.ui.common.utils.gone
import core.app.main.ui.common.utils.isValid
import core.app.main.ui.common.utils.listeners.DialogButtonListener
import core.app.main.ui.common.utils.visible
import core.app.main.ui.live.session.hms.chat.ChatCountManager
import core.app.main.ui.live.session.hms.dialog.LiveSessionFilterDialog
import core.app.main.ui.live.session.hms.manager.HmsManager
import core.app.main.ui.live.session.hms.viewmodel.LiveSessionViewModel
import core.app.main.util.AppLogger
import core.app.main.util.CrashReporter
import core.app.main.util.events.LiveClassEndEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import org.json.JSONObject

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    private var isMuted: Boolean = false
    private var isPollActive: Boolean = false
    private var isHostPresent: Boolean = false
    private var isRecording: Boolean = false
    private var callerName: String? = null
    private var isVideoMuted: Boolean = false
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isAutoExit: Boolean = false
    private var isTutor: Boolean = false
    private var playerEventsCollector: PlayerEventsCollector? = null
    private var isCamMuted = false
    private var classId: Int = -1
    private var batchCode: String = ""
    private var isAudioMuted: Boolean = false
    private var isHandraiseEnabled = false
    private var hlsUrl: String?=null
    private var dialogFragment: LiveSessionFilterDialog? = null

    // Hides the controls layout when the third ':'-separated field of the value,
    // checked every fifth tick, differs from the view model's last value
    private fun monitorSessionPeriodically(token:String){
        try {
            // The value needs at least three ':'-separated fields with a whole number in the
            // third. "10:02:35" gives 35, a multiple of 5, so it is compared. Too few fields or a
            // non-number throws, and the exception is only logged.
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
            // tutor_id is added only when the id is not -1.
            if (mLiveSessionViewModel.getDataManager().getTutorId() != -1)
                properties["tutor_id"] = mLiveSessionViewModel.getDataManager().getTutorId()
            AnalyticsTracker.logEvent(eventName, properties, this)

        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
    }

    private var selectedIndex = -1
    private var timeoutMillis: Long = 7000L
    private var agoraFlag: Int? = -1
    private var sessionId = ""
    private var createdPollData: CreatedPollData? = null

    private fun showCancelHandRaiseDialog(showUpcomingSessions: Boolean) {
        // Portrait mode uses a DialogFactory dialog and other layouts use ConfirmDialogFragment,
        // with the same texts.
        val dialog = if (isPortraitMode)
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
        // Both buttons only close the dialog.
        dialog.setListener(object : DialogButtonListener {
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

        val hmsManager = HmsManager
        // first instantiate HMSSDK
        hmsManager.setHmsSdk(HMSSDK.Builder(this)
            .setTrackSettings(buildTrackSettings())
            .build())

        var hmsData: HMSMetaData? = null

        if (isTutor) {
            val micState = if (!isMuted) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
            val videoState = if (!isVideoMuted) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
            val chatState = if (!hmsManager.isChatDisabled()) "CHAT_ENABLED" else "CHAT_DISABLED"
            // Room state is saved before the join so it matches the metadata sent with it.
            hmsManager.saveRoomState(
                isMuted,
                isVideoMuted,
                hmsManager.isChatDisabled(),
                dataManager.isHandRaiseEnabled(),
                mLiveSessionViewModel.isMetaFlagEnabled()
            )
            hmsData = HMSMetaData(
                hmsMsgType = chatState,
                screenState = micState,
                cameraState = videoState,
                metaFlag = mLiveSessionViewModel.isMetaFlagEnabled()
            )
            // A tutor sees the starting status only when an HLS url is set, while a student always
            // sees it.
            if(hlsUrl.isValid())
                lifecycleScope.launch(Dispatchers.Main) {
                    showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
                }

        } else {
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            // Playback starts only with a valid url and playback not disabled. When playback is
            // disabled, the status icon is shown instead.
            if(hlsUrl.isValid() && !mLiveSessionViewModel.isPlaybackDisabled()) hlsUrl?.let { startPlayback(it) }
            if(mLiveSessionViewModel.isPlaybackDisabled())
                binding?.layoutControls?.ivStatus?.visible()
        }
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: ")
        // Only the tutor joins with metadata. It is sent as a JSON string built from HMSMetaData;
        // students join with user id and token alone.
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
        ChatCountManager.getInstance().getChatCount().observe(this) {
            onHandRaiseCountChanged(it)
        }
    }

    private fun rejoinHMSSession() {

        AppLogger.d("@@LiveSessionActivity", "rejoinHMSSession: ")
        // Nothing happens unless isAutoExit is set. The token comes from the view model, not from
        // the caller.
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
                    hmsMsgType = chatState,
                    screenState = micState,
                    cameraState = videoState,
                    metaFlag = mLiveSessionViewModel.isMetaFlagEnabled()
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
        lifecycleScope.launch(Dispatchers.Main) {
            // The toast appears 800 ms after the call and stays for 3 s. The coroutine is tied to
            // the lifecycle, so it stops if the activity is destroyed first.
            delay(800L)
            binding?.layoutToast?.root?.visible()
            binding?.layoutToast?.tvMessage?.text = str
            delay(3000L)
            binding?.layoutToast?.root?.gone()
        }

    }

    private fun dismissSnackbarOnUiThread() {
        runOnUiThread { dismissSnackbar() }
    }

    private fun setPollData(pollData: CreatedPollData?, isStatePersist: Boolean) {
        // Poll data is taken only while no host is present; otherwise the call does nothing.
        if (!isHostPresent) {
            isPollActive = false
            createdPollData = pollData
            // Options without text are labelled A, B, C... by their position
            var label = 'A'
            pollData?.optionList?.forEach { optionData ->
                if (optionData.text == ""){
                    optionData.text = label.toString()
                }
                // The label advances for every option, including those that have text. For options
                // "Yes", "", "" the empty ones become "B" and "C", so the label always matches the
                // option's position.
                label++
            }

            if (!mLiveSessionViewModel.isGuestMode()) mLiveSessionViewModel.setPollResponses(arrayListOf())
            // This may be called off the main thread, so the UI update is posted to it.
            // isPollActive is already false when onPollStarted runs.
            runOnUiThread { onPollStarted(isStatePersist) }
        }
    }

    private fun reportAudioError(
        exception: Exception?,
        isImp: Boolean
    ) {
        // The toast appears only for important errors, but the event and the crash report are
        // always recorded.
        if (isImp) showToast(R.string.label_audio_error_live_error)

        val properties = HashMap<String, Any>()
        properties["class_started"] = mLiveSessionViewModel.isClassStarted()
        // A null flag is reported as -1.
        properties["is_agora"] = agoraFlag ?: -1
        // Streaming state is added only when the SDK, its room and the HLS state all exist.
        HmsManager.getHmsSdk()?.room?.hlsStreamingState?.let {
            properties["hms_streaming_state"] = it.running
        }
        val stackTraceString = Log.getStackTraceString(exception)
        val jsonObject = JSONObject()
        jsonObject.put("stackTrace", stackTraceString)
        properties["exception"] = jsonObject
        properties["error_type"] = HmsErrorCode.EXO_ERR_TYPE_AUDIO
        // With no message, the text "null" is stored rather than an absent value.
        properties["ex_msg"] = exception?.message.toString()
        properties["ex_c_msg"] = exception?.cause?.message.toString()
        AnalyticsTracker.logEvent("live_error", properties,this)

        CrashReporter.recordException(exception)
    }

    private fun showEndSessionDialog() {
        trackEvent("batch_live_class_end_click", sessionId, batchCode)
        val dialog = ConfirmDialogFragment.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            getString(R.string.are_you_sure_you_want_to_quit),
            if (isTutor) getString(R.string.student_will_not_be_able_to_join_again) else ""
        )

        dialog.setListener(object : DialogButtonListener {
            override fun onPositiveClick() {
                // Session resources are released before the end request, whatever its outcome.
                releaseSessionResources()
                // The observer is registered before the end request is sent, so the response is
                // handled.
                mLiveSessionViewModel.getEndSessionResponse().observe(this@LiveSessionActivity) {
                    if (!mLiveSessionViewModel.isGuestMode() && ChatCountManager.getInstance().isChatActive() && mLiveSessionViewModel.isClassStarted()) {
                        if (layoutMode == 0)
                            ChatCountManager.getInstance().leaveChatPortrait()
                        else ChatCountManager.getInstance().leaveChatLandscape()
                    }
                    if (mLiveSessionViewModel.isHmsSession() && isTutorMode) {
                        ChatCountManager.getInstance().setSessionEnded(true)
                    }
                    dialog.dismiss()
                    AppLogger.d("@@LiveSessionActivity", "insides endSessionResponse.observe tutor end: ")
                    (application as ValmeraApplication).getEventBus().send(LiveClassEndEvent(isClassEnded))
                    it?.data?.shareabilityDialog?.let { appData ->
                        (application as ValmeraApplication).getEventBus().send(appData)
                    }
                    // The end event is sent and the dialog dismissed before the 500 ms exit delay
                    // starts.
                    exitSessionAfterDelay(500L)
                }
                // User type 1 ends the class by entity name. All other types use endLiveClass with
                // the retry count.
                if (dataManager.getUserType() == 1) mLiveSessionViewModel.endLiveClassByEntity(
                    EndClassRequestModel(
                        paramList.entityName, pendingAction
                    )
                )
                else mLiveSessionViewModel.endLiveClass(
                    pendingAction,
                    null,
                    retryAttempts
                )
                dialog.dismiss()
            }

            override fun onNegativeClick() {
                // Cancelling the quit also turns video off, not just the dialog.
                setVideoEnabled(false)
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }
}

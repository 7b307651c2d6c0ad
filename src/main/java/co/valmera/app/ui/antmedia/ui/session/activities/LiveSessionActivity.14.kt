package co.valmera.app.ui.antmedia.ui.session.activities

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.ui.base.BaseActivity
import c.b.a.c_2
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import app.core.shared.databinding.LiveSessionBinding
import app.core.shared.ui.live.session.room.sdk.HmsManager
import app.core.shared.ui.live.session.room.dialog.DisconnectingDialogFragment
import app.core.shared.ui.live.session.room.chat.ChatCountManager
import app.core.shared.ui.live.session.room.viewmodel.LiveSessionViewModel
import app.core.shared.ui.common.dialogs.alert.DialogListener
import app.core.shared.utils.AppLogger
import app.core.shared.utils.AppUtils
import app.core.shared.utils.events.SessionEndedEvent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSMessage

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {
    private var selectedIndex: Int = -1
    private var selectedOption: OptionData? = null
    private var isPollActive: Boolean = false
    private var isPollActive2: Boolean = false
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var progressDialog: DialogListener? = null
    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var connectionHandler: c_2? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var streamProtocol: String = "HLS"
    private var disconnectingDialog: DisconnectingDialogFragment? = null
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        MainScope().launch {
            val appUtils = AppUtils(this@LiveSessionActivity)
            appUtils.monitorBlockedPackages(blockedPackages, BlockedPackagesCallback(
                onOverlayDetected = {
                    AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: onOverlayDetected")
                    if(isPipModeCompatibleVersion()) enterPipMode()
                },
                onOverlayClosed = {
                    AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: onOverlayClosed: ${isPipModeCompatibleVersion()}: activityResumed: $activityResumed")
                    if(isPipModeCompatibleVersion()) {
                        if(App.isOnPipMode.value) {
                            // PiP is exited only when overlay monitoring reports the overlay
                            // closed while the activity is resumed and in PiP, and only after a
                            // 500 ms delay.
                            if(activityResumed) {
                                // This clears every pending callback on mainHandler, including
                                // actions queued by postDelayedIfAlive. Repeated overlay-closed
                                // events therefore leave just one scheduled exit.
                                mainHandler.removeCallbacksAndMessages(null)
                                mainHandler.postDelayed({
                                    AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: onOverlayClosed: exitPipMode")
                                    exitPipMode()
                                }, 500L)
                            }
                        }
                    }
                }
            ))
        }
    }
    private fun submitPollAnswer(pollData: CreatedPollData, selectedOption: OptionData) {
        if (isNetworkAvailable()) {
            val submitPollData = SubmitPollData(
                pollId = pollData.getPollId(),
                sessionId = pollData.getSessionId(),
                userId = dataManager.getUserId().toString(),
                optionId = selectedOption.getIndex() ?: ""
            )
            HmsManager.submitPollAnswerTime(submitPollData)
            // The submit call is made whether or not the room is connected. When it is not
            // connected, the same data is also added to the view model's pending list.
            if (!mLiveSessionViewModel.isConnectedToRoom()) mLiveSessionViewModel.getPendingPollSubmissions().add(submitPollData)
            isPollActive2 = true
        } else {
            // When offline nothing is sent. The option is kept in the field, and isPollActive2 is
            // set to false.
            this.selectedOption = selectedOption
            isPollActive2 = false
        }
    }
    private fun showTimeExceededDialog() {
        val popupImage = R.drawable.ic_timeelapse_dialog
        val title = this.getString(R.string.time_exceed_warning)
        val desc = this.getString(R.string.live_class_ended)
        val positiveBtnTxt = this.getString(R.string.end_session)
        val listener = object : DialogListener.OnActionListener {
            override fun onPrimaryClick(action: Int) {
                progressDialog?.dismiss()
            }

            override fun onSecondaryClick(action: Int) {
            }
        }
        // The dialog can't be dismissed with back or an outside touch; only the primary button
        // closes it.
        progressDialog = DialogListener(this, 1, popupImage, title, desc, positiveBtnTxt, listener, false, "")
        progressDialog?.setCancelable(false)
        progressDialog?.setCanceledOnTouchOutside(false)
        if (progressDialog?.isShowing == false) progressDialog?.show()
    }
    private fun initEventListeners() {
        AppLogger.d("@@LiveSessionActivity","initEventListeners: ")
        // Posting delays the startup steps until the current main-thread message, such as the
        // calling lifecycle callback, has finished.
        Handler(Looper.getMainLooper()).post {
            runStartupSteps()
        }
    }
    private fun postStudentAudioStatus(isMute: Boolean) {
        AppLogger.d("@@LiveSessionActivity","postStudentAudioStatus: isMute: $isMute")
        // Mute state is applied and broadcast only for HMS sessions; otherwise this does nothing.
        if (!mLiveSessionViewModel.isHmsSession()) return

        val hmsManager = HmsManager

        // The local audio track is muted before the broadcast is sent. The send result is ignored
        // either way.
        hmsManager.getHmsSdk()?.localPeer?.audioTrack?.setMute(isMute)
        hmsManager.getHmsSdk()?.sendBroadcastMessage(
            "",
            if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
            object : HMSMessageResultListener {
                override fun onError(error: HMSException) {
                }

                override fun onSuccess(hmsMessage: HMSMessage) {
                }
            }
        )
    }
    //region END SESSION
    private fun endSession() {
        // On the main thread the reset runs at once. From another thread it is posted and may run
        // after finish().
        runOnUiThread {
            hideLayoutAndReset()
        }
        (application as ValmeraApplication).getEventBus().send(SessionEndedEvent(endedByTutor))
        HmsManager.leave()
        releaseResources()
        finish()
    }
    private var endedByTutor: Boolean? = false

    private var fancyShowcaseTitle: TextView? = null
    private var fancyShowcaseDescription1: TextView? = null
    private var fancyShowcaseDescription2: TextView? = null
    private var fancyShowcaseCta1Btn: LinearLayout? = null
    private  var bottomControlsLayout: LinearLayout? =null
    private var fancyShowcaseCta1Txt: TextView? = null
    private var fancyShowcaseCta2Txt: TextView? = null

    /**
     * The action is skipped once the activity is finishing, but the callback still runs and
     * removes itself.
     */
    private fun postDelayedIfAlive(action: () -> Unit, delayMillis: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!isFinishing) action()
                mainHandler.removeCallbacks(this)
            }
        }, delayMillis)
    }
    private fun monitorSessionPeriodically(remoteSessionDuration: String) {
        // The input must be "mm:ss". A missing colon or a non-numeric part throws and is only
        // logged, so a malformed duration never shows the end dialog.
        try {
            val splitString = remoteSessionDuration.split(":")
            val mins = splitString[0].trim().toInt()
            val sec = splitString[1].trim().toInt()
            val sessionDuration = mins * 60 + sec
            // Only non-zero seconds that make the total a multiple of 5 are checked. For example,
            // "02:15" is 135 s and is checked, while "03:00" is 180 s and is skipped because its
            // seconds part is 0.
            if (sec != 0 && sessionDuration % 5 == 0) {
                // The same duration string can arrive more than once per second. Remembering the
                // last checked value runs the attendee check at most once per matching second.
                if (mLiveSessionViewModel.getLastMonitoredDuration() != sessionDuration) {
                    mLiveSessionViewModel.setLastMonitoredDuration(sessionDuration)
                    // A size of 1 or less means no one besides the local user is in the
                    // participant list.
                    if (ChatCountManager.getInstance().getParticipants().size <= 1) {
                        AppLogger.d("@@LiveSessionActivity", "monitorSessionPeriodically: no-attendees")
                        showEndSessionDialog()
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.e("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    //region VIDEO PLAYER
    private fun preparePlayer(videoUrl: String?) {
        AppLogger.d("@@LiveSessionActivity", "preparePlayer: videoUrl: $videoUrl")
        val uri = Uri.parse(videoUrl)
        // Any protocol other than "HLS" is built as DASH.
        val mediaSource: BaseMediaSource = when (streamProtocol) {
            "HLS" -> {
                buildHlsMediaSource(uri)
            }
            else -> {
                buildDashMediaSource(uri)
            }
        }
        simpleExoplayer.setMediaSource(mediaSource)
        simpleExoplayer.prepare()
    }
    //endregion
    private fun showFancyShowcaseContent(
        view: View,
        title: String,
        description1: String,
        description2: String,
        cta1Text: String,
        cta2Text: String,
        cta1ClickListener: View.OnClickListener?,
        cta2ClickListener: View.OnClickListener?
    ) {
        fancyShowcaseTitle = view.findViewById(R.id.fancyshowcase_title)
        fancyShowcaseTitle = view.findViewById(R.id.fancyshowcase_title)
        fancyShowcaseDescription1 = view.findViewById(R.id.fancyshowcase_description1)
        fancyShowcaseDescription2 = view.findViewById(R.id.fancyshowcase_description2)
        fancyShowcaseCta1Btn = view.findViewById(R.id.fancyshowcase_cta1)
        bottomControlsLayout = view.findViewById(R.id.fancyshowcase_cta2)
        fancyShowcaseCta1Txt = view.findViewById(R.id.fancyshowcase_cta1_txt)
        fancyShowcaseCta2Txt = view.findViewById(R.id.fancyshowcase_cta2_txt)

        // A null listener leaves any listener set earlier in place.
        cta1ClickListener?.let { fancyShowcaseCta1Btn?.setOnClickListener(it) }
        cta2ClickListener?.let { bottomControlsLayout?.setOnClickListener(it) }

        if (TextUtils.isEmpty(title)) fancyShowcaseTitle?.visibility = View.GONE
        else fancyShowcaseTitle?.text = title

        if (TextUtils.isEmpty(description1)) fancyShowcaseDescription1?.visibility = View.GONE
        else fancyShowcaseDescription1?.text = description1

        if (TextUtils.isEmpty(description2)) fancyShowcaseDescription2?.visibility = View.GONE
        else fancyShowcaseDescription2?.text = description2

        if (TextUtils.isEmpty(cta1Text)) fancyShowcaseCta1Btn?.visibility = View.GONE
        else {
            // The CTA rows are set VISIBLE explicitly, so they reappear after an earlier call with
            // empty text hid them.
            fancyShowcaseCta1Btn?.visibility = View.VISIBLE
            adjustSideMargins()
            fancyShowcaseCta1Txt?.text = cta1Text
        }
        if (TextUtils.isEmpty(cta2Text)) bottomControlsLayout?.visibility = View.GONE
        else {
            bottomControlsLayout?.visibility = View.VISIBLE
            fancyShowcaseCta2Txt?.text = cta2Text
        }
    }

    private fun showDisconnectingDialog() {
        disconnectingDialog = DisconnectingDialogFragment.newInstance(
            title = getString(R.string.disconnecting),
            message = ""
        )
        disconnectingDialog?.show(supportFragmentManager, "@@LiveSessionActivity")
    }

    private fun isPipModeCompatibleVersion(): Boolean {
        // Picture-in-picture needs API 26 (Android O) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}

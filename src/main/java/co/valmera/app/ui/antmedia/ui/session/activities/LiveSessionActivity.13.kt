package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.os.Build
import android.view.View
import app.storage.helper.StorageHelper
import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.analytics.events.HmsErrorCode
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppLogger
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.OnViewInflateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    private val TAG = "@@LiveSessionActivity"

    private var stateFlag: Boolean = false
    private var dialog: c.b.a.c_2? = null
    private var hasJoined: Boolean = false
    private var selectedIndex: Int = -1
    private var classId: Int = -1
    private var bufferTimeoutMs = 7000L
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var binding: LiveSessionBinding? = null
    private var chatMessages = mutableListOf<String>()
    var agoraFlag : Int? = -1

    private var isTutor: Boolean = false
    private var defaultRole = 1



    private var isMicMuted: Boolean = false
    private var isBuffering: Boolean = false


    private fun setupDependencies() {
        AppLogger.d(TAG, "setupDependencies: ")
        activityComponent.inject(this)
        isTutor = if (dataManager.getUserRole() == AppConstants.UserRole.TUTOR.value) true else false
        // Tutors take role 0 and everyone else role 1.
        defaultRole = if (isTutor) 0 else 1
        // Tutors also get CAMERA; the two SDK branches hold the same permissions, only in a
        // different order.
        chatMessages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (dataManager.getUserRole() == AppConstants.UserRole.TUTOR.value) mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            ) else mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            )
        } else {
            if (dataManager.getUserRole() == AppConstants.UserRole.TUTOR.value) mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) else mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // WRITE_EXTERNAL_STORAGE is swapped for READ_EXTERNAL_STORAGE, which goes to the end of
        // the list, after READ_PHONE_STATE.
        if (StorageHelper.shouldUseReadStoragePermission())
        {
            chatMessages.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            chatMessages.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            chatMessages.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    /**
     * Each call builds a new DefaultMediaSourceFactory around dataSourceFactory.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)
    }

    fun setTopTextVisible(isToShow: Boolean) {
        if (isToShow) {
            binding?.controls?.topText?.let { ViewUtils.show(it) }
        } else {
            binding?.controls?.topText?.let { ViewUtils.hide(it) }
        }
    }

    private fun reportHmsError(error: HMSException, hmsErrorCode: HmsErrorCode) {
        val eventMap = hashMapOf<String, Any?>()
        eventMap["errorType"] = hmsErrorCode.name
        eventMap["classStarted"] = mLiveSessionViewModel.isClassStarted()
        // Kotlin's toString on a null Int gives the string "null", so this key always has a value.
        eventMap["isAgora"] = agoraFlag.toString()
        // hmsStreamingState is recorded only when the SDK, its room and the room's HLS state are
        // all non-null; otherwise the key is absent.
        HmsManager.getHmsSdk()?.let { localSDK ->
            localSDK.room?.let { hmsRoom ->
                hmsRoom.hlsStreamingState?.let {
                    eventMap["hmsStreamingState"] = it.running
                }
            }
        }
        error.localizedMessage?.let {
            // The code is appended with no separator, so a message "Timeout" with code 4005 is
            // sent as "Timeout4005".
            eventMap["localisedMsg"] = it + error.code
        }
        eventMap["message"] = error.message + error.code
        // Entries from toAnalyticsProperties are added last, so any key they share with the fields
        // above replaces the earlier value.
        eventMap.putAll(error.toAnalyticsProperties())
        AnalyticsTracker.trackEvent("live_error", eventMap, this)
    }

    private fun endRoom() {
        // After a join this delegates to endSession; only a room that was never joined stops HLS
        // here.
        if (hasJoined) {
            endSession()
        } else {
            HmsManager.getHmsSdk()?.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onSuccess() {
                    onHlsStreamingStopped()
                }

                // onHlsStreamingStopped runs on failure too, so leaving the room goes ahead even
                // when stopping HLS fails.
                override fun onError(error: HMSException) {
                    AppLogger.e(TAG, "endRoom: Error: $error")
                    onHlsStreamingStopped()
                }
            })
            HmsManager.release()
        }
    }

    private fun showShowcase() {
        // Steps are queued in the order shown and shown only once startQueue runs.
        if (!isShowcaseCompleted()) {
            val skipClickListener = View.OnClickListener { onTourSkipClick(this, it) }
            val nextClickListener = View.OnClickListener { onTourNextClick(this, it) }
            val showcaseStyle = ShowcaseStyle()
            if (isTutor) {
                showFancyShowcase(null, getString(R.string.openvidu_showcase_tutor_overview_id), object : OnViewInflateListener {
                                override fun onViewInflated(view: View) {
                                    showOptionsDialog(
                                        view, getString(R.string.openvidu_showcase_tutor_overview_title),
                                        getString(R.string.openvidu_showcase_student_overview_desc1),
                                        getString(R.string.openvidu_showcase_tutor_overview_desc2), getString(R.string.skip),
                                        getString(R.string.fancyshowcase_overview_cta2), skipClickListener, nextClickListener)
                                }
                            }, showcaseStyle)
                // When binding is null the rotate step gets a null target view.
                showFancyShowcase(binding?.let {
                    binding?.controls?.rotateIcon
                }, getString(R.string.openvidu_showcase_tutor_rotate_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showOptionsDialog(view, getString(R.string.openvidu_showcase_tutor_rotate_title),
                            getString(R.string.openvidu_showcase_tutor_rotate_desc1), getString(R.string.openvidu_showcase_tutor_rotate_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle)
                showFancyShowcase(binding?.chatIcon, getString(R.string.openvidu_showcase_tutor_chat_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showOptionsDialog(view, getString(R.string.chat),
                            getString(R.string.openvidu_showcase_tutor_chat_desc1), getString(R.string.openvidu_showcase_tutor_chat_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle)
                showFancyShowcase(binding?.controls?.signalIcon, getString(R.string.openvidu_showcase_tutor_signal_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showOptionsDialog(view, getString(R.string.openvidu_showcase_tutor_signal_title),
                            getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle, FocusShape.ROUNDED_RECTANGLE)
                // Room step listener; it is built but not added to the showcase queue
                val roomShowcaseListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showOptionsDialog(view, getString(R.string.room),
                            getString(R.string.openvidu_showcase_tutor_room_desc1), getString(R.string.openvidu_showcase_tutor_room_desc2),
                            null, getString(R.string.finish), null, nextClickListener)
                    }
                }

            } else {
                showFancyShowcase(null, getString(R.string.openvidu_showcase_student_overview_id), object : OnViewInflateListener {
                                override fun onViewInflated(view: View) {
                                    showOptionsDialog(
                                        view, getString(R.string.openvidu_showcase_tutor_overview_title),
                                        getString(R.string.openvidu_showcase_student_overview_desc1),
                                        getString(R.string.openvidu_showcase_tutor_overview_desc2), getString(R.string.skip),
                                        getString(R.string.fancyshowcase_overview_cta2), skipClickListener, nextClickListener)
                                }
                            }, showcaseStyle)
                showFancyShowcase(binding?.chatIcon, getString(R.string.openvidu_showcase_student_chat_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showOptionsDialog(view, getString(R.string.chat),
                            getString(R.string.openvidu_showcase_student_chat_desc1), getString(R.string.openvidu_showcase_student_chat_desc2),
                            null, getString(R.string.label_next), null, nextClickListener)
                    }
                }, showcaseStyle)
                showFancyShowcase(binding?.controls?.studentSignalIcon, getString(R.string.openvidu_showcase_student_signal_id), object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showOptionsDialog(view, getString(R.string.openvidu_showcase_tutor_signal_title),
                            getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.finish), null, nextClickListener)
                    }
                }, showcaseStyle, FocusShape.ROUNDED_RECTANGLE)
            }
            startQueue()
        } else {
            isMicMuted = true
        }
    }

    fun setStatusText2(text: String?) {
        binding?.controls?.statusText?.text = text

        // For tutors monitoring starts only while isSessionMonitored is false; all other callers
        // just get the text set and onStatusTextChanged.
        if (isTutor && !mLiveSessionViewModel.isSessionMonitored()) {
            monitorSessionPeriodically(text)
        }
        onStatusTextChanged(text)
    }

    private fun hideVideoBottomTopViews() {
        AppLogger.d(TAG, "hideVideoBottomTopViews: ")
        // isBuffering is set before scheduling, so further calls made while it is true schedule
        // nothing more.
        if (!isBuffering) {
            isBuffering = true
            // The task runs after bufferTimeoutMs, 7000 ms unless changed.
            postDelayedIfAlive({
                // With no fragment on the back stack, the camera on and no bitrate popup showing,
                // the task only clears isWaitingForHost and returns early, so isCameraOff and the
                // UI are left as they are.
                if (supportFragmentManager.backStackEntryCount <= 0 && !isCameraOff) {
                    // The isInitialized check is needed because reading the lateinit
                    // bitratePopupMenu before it is assigned throws
                    // UninitializedPropertyAccessException.
                    if (!::bitratePopupMenu.isInitialized || !bitratePopupMenu.popupWindow.isShowing) {
                        isWaitingForHost = false
                        return@postDelayedIfAlive
                    }
                }
                // The UI is reset only when the session and the class have both started.
                if (sessionStarted) {
                    if (mLiveSessionViewModel.isClassStarted()) {
                        resetUi()
                    }
                }
               
                isCameraOff = false
                isWaitingForHost = false
               
            }, bufferTimeoutMs)
        }
    }

    private fun reportErrorEvent(
        exception: Exception?,
        hmsErrorCode: HmsErrorCode,
        description: String
    ) {
        val eventMap = hashMapOf<String, Any?>()
        eventMap["errorType"] = hmsErrorCode.name
        eventMap["classStarted"] = mLiveSessionViewModel.isClassStarted()
        eventMap["isAgora"] = agoraFlag.toString()
        eventMap["description"] = description
        HmsManager.getHmsSdk()?.let { localSDK ->
            localSDK.room?.let { hmsRoom ->
                hmsRoom.hlsStreamingState?.let {
                    eventMap["hmsStreamingState"] = it.running
                }
            }
        }
        // The exception may be null, and then both "message" and "localisedMsg" are left out of
        // the event.
        exception?.localizedMessage?.let {
            // Here "message" takes localizedMessage and "localisedMsg" takes message, with no
            // error code appended, unlike reportHmsError.
            eventMap["message"] = it
        }
        exception?.message?.let {
            eventMap["localisedMsg"] = it
        }
        AnalyticsTracker.trackEvent("live_error", eventMap, this)
    }
}

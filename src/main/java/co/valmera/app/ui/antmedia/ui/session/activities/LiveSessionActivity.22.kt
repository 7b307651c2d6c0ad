package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import edu.app.core.analytics.events.errors.HmsErrorCode
import edu.app.core.databinding.LiveSessionBinding
import edu.app.core.ui.live.hms.session.manager.HmsManager
import edu.app.core.ui.live.hms.session.viewmodel.LiveSessionViewModel
import edu.app.core.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Screen for a live session. Tutors publish camera and mic tracks, while students play the room's
 * HLS stream in a player.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isTutor: Boolean = false

    private var selectedIndex: Int = -1
    private var isFirstResume = true
    private var classId: Int = -1
    private var courseName: String = ""
    private var isJoined: Boolean = false
    private var isMuted = false
    private var isVideoMuted = false
    private var isCamMuted: Boolean = false
    private var isMicMuted: Boolean = false
    private var isExoRestarting = false
    private var isHlsDisposed = false
    private var isHandraiseEnabled: Boolean = false

    private var sessionToken: String? = null
    private var hlsUrl: String? = null

    private var snackbar: Snackbar? = null

    override fun onReconnected() {
        super.onReconnected()
        AppLogger.d("@@LiveSessionActivity", "onReconnected: ")
        // Reloads session data and stream subscriptions after a reconnect. For tutors it also
        // unmutes only the tracks the user had not muted.
        fetchStudentSessionMetaData(0L)
        restartStreamSubscriptions()
        refreshSessionMetaData()
        if (snackbar?.isShown == true && courseName == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }
        if (isTutor) {
            if (!isVideoMuted) {
                HmsManager.getSdk()?.localPeer?.videoTrack?.setMute(false)
            }
            if (!isMuted) {
                HmsManager.getSdk()?.localPeer?.audioTrack?.setMute(false)
            }
        }
    }

    override fun onReconnecting(error: HMSException) {
        AppLogger.d("@@LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        AppLogger.e("@@LiveSessionActivity", "onReconnecting: error: ${error.description}")
        reportHmsError(error, HmsErrorCode.HMS_ERR_EVENT_RECONN)
    }

    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        AppLogger.d(
            "onRemovedFromRoom",
            "${notification.reason} ${notification.peerWhoRemoved} ${notification.roomWasEnded}"
        )
        // Runs on Main in lifecycleScope, so the end message is dropped if the activity is
        // destroyed during the one-second delay.
        lifecycleScope.launch(Dispatchers.Main) {
            setJoined(true)
            val endMessage = getString(R.string.label_ended_live_error, "101")
            delay(1000)
            mLiveSessionViewModel.showErrorMessage(endMessage)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Any permission that still needs a rationale ends with the "required" error. A denied
            // permission without a rationale ends with the settings error.
            16 -> {
                var isAccepted = false
                for (permission in permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            permission
                        )
                    ) {
                        finishWithRequiredPermissionError()
                        return
                    } else if (!isPermissionGranted(permission)) {
                        finishWithSettingsPermissionError()
                        return
                    } else {
                        isAccepted = true
                    }
                }
                // Stays false when the permissions array is empty, so nothing is enabled in that
                // case.
                if (isAccepted) {
                    enableMediaTracks()
                    observeInternetConnection()
                }
            }
        }
    }

    override fun onResume() {
        AppLogger.d("@@LiveSessionActivity", "onResume: ")

        // These collectors run on Dispatchers.Default in a new scope, which is why LiveData is
        // updated with postValue. A new pair is launched on every onResume.
        r.a.a.c().b().onEach { isConnected ->
            mLiveSessionViewModel.setInternetListening(true)
            requireFromMethod(2, "observeInternetConnectivity")
            mLiveSessionViewModel.getLiveSessionState().let { state ->

                if (state?.isInternetAvailable == false) {
                    // Connectivity is pushed to the state only while the state reports it missing
                    // and no stream is active.
                    if (!mLiveSessionViewModel.isStreamActive()) {
                        mLiveSessionViewModel.setReconnecting(true)
                        mLiveSessionViewModel.getLiveSessionState()?.internetLiveData?.postValue(isConnected)
                        requireFromMethod(3, "observeInternetConnectivity")
                    }
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))

        r.a.a.c().d(applicationContext).onEach {
            requireFromMethod(4, "observeNetworkConnectivity")
            mLiveSessionViewModel.getLiveSessionState().let { state ->

                if (state?.isNetworkAvailable == false) {
                    if (!mLiveSessionViewModel.isStreamActive()) {
                        mLiveSessionViewModel.getLiveSessionState()?.networkLiveData?.postValue(it.a())
                        requireFromMethod(5, "observeNetworkConnectivity")
                    }
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))

        // The first resume only registers the collectors above. The restore work below runs on
        // later resumes.
        if (isFirstResume) {
            isFirstResume = false
            super.onResume()
            return
        }

        // This branch runs only when isOnGoingSession() returns true.
        val sessionEnded = mLiveSessionViewModel.isOnGoingSession()
        if (sessionEnded) {
            if (isTutor) {
                binding?.layoutControls?.root?.visibility = View.VISIBLE
                binding?.layoutControls?.root?.invalidate()
                if (isMicMuted) {
                    if (mLiveSessionViewModel.isHlsReady()) {
                        hideVideoBottomTopViews()
                    }
                }
                if (!isVideoMuted) HmsManager.setCameraMute(true)
                if (!isMuted) HmsManager.setMicMute(true)
            } else {
                if (!mLiveSessionViewModel.isAlreadyJoined()) {
                    // A zero delay posts the retry, so it runs after this resume finishes.
                    postDelayedIfAlive({ onPlayerRetry() }, 0L)
                    isExoRestarting = false
                    isHandraiseEnabled = false
                }
            }
        }
        setObservers()
        isHlsDisposed = false

        super.onResume()
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        AppLogger.d("@@LiveSessionActivity", "onRoleChangeRequest: ")
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        AppLogger.d(
            "@@LiveSessionActivity",
            "onRoomUpdate: roomName: ${hmsRoom.name} type: $type; isExistingSession: $sessionToken"
        )
        var streamUrl: String?

        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED) {
            // Only the first HLS variant is used, and only while no HLS URL has been stored.
            if (hlsUrl.isNullOrEmpty()) {
                streamUrl = HmsManager.getSdk()?.room?.hlsStreamingState?.variants?.firstOrNull()?.hlsStreamUrl
                AppLogger.d("@@LiveSessionActivity", "onRoomUpdate: url: ${streamUrl}")
                streamUrl?.let { url ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        refreshHlsState()
                    }
                    if (!isTutor) {
                        if (!mLiveSessionViewModel.isHlsFallback()) {
                            try {
                                var signedUrl: String
                                // The observer is attached before the request, so it receives the
                                // response. A null or empty body falls back to the unsigned URL.
                                lifecycleScope.launch(Dispatchers.Main) {
                                    mLiveSessionViewModel.getStreamUrlLiveData().observe(
                                        this@LiveSessionActivity,
                                        Observer<HmsStreamUrlResponse> {
                                            signedUrl = it?.data ?: url
                                            if (signedUrl.isNotEmpty()) startPlaybackWithUrl(signedUrl)
                                            else startPlaybackWithUrl(url)
                                        })
                                }
                                mLiveSessionViewModel.requestStreamUrl(classId.toString(), url)
                            } catch (e: Exception) {
                                startPlayback(url)
                                reportErrorEvent(
                                    e,
                                    HmsErrorCode.API_ERR,
                                    "streamUrl api error",
                                )
                            }
                        } else {
                            // Students on the fallback path get the fallback view instead of the
                            // player.
                            mLiveSessionViewModel.setFallbackActive(true)
                            showHlsFallback()
                        }
                        startFloatingAnimation()
                    }
                }
            }
        }
    }

    override fun onStart() {
        AppLogger.d("@@LiveSessionActivity", "onStart")
        super.onStart()
        isSessionEnded().let {
            // Returning here skips the permission and package checks once the ended screen is
            // shown.
            if (it) {
                openSessionEndedScreen()
                return
            }
        }
        // Tutors need the media permissions. Students get the secure-package check instead.
        if (isTutor) checkPermission()
        else checkSecurePackages()
    }

}

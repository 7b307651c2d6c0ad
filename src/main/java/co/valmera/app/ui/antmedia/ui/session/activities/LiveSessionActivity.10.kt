package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.ui.base.BaseActivity
import appcore.modules.main.databinding.LiveSessionBinding
import appcore.modules.main.ui.common.extensions.hide
import appcore.modules.main.ui.common.extensions.show
import appcore.modules.main.ui.live.events.ParticipantsUpdatedEvent
import appcore.modules.main.ui.live.models.MessageType
import appcore.modules.main.ui.live.session.hms.HandRaiseState
import appcore.modules.main.ui.live.session.hms.chat.ChatCountManager
import appcore.modules.main.ui.live.session.hms.manager.HmsManager
import appcore.modules.main.ui.live.session.hms.viewmodel.LiveSessionViewModel
import appcore.modules.main.utils.AppLogger
import appcore.modules.main.utils.dpToPx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity: BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var selectedIndex = -1
    var classId = -1
    private var defaultRole = 1

    private var isMuted = false
    private var shouldRunPendingTask = false
    private var isPlayerReady = false

    var cta1Layout: LinearLayout? = null
    var bottomControlsLayout: LinearLayout? = null

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    // Toggles the microphone after a short delay and updates the mic icon and message.
    fun syncMicToggle() {
        if (mLiveSessionViewModel.canToggleMic()) {
            // onFinish fires once after 300 ms; onTick is never used.
            object : CountDownTimer(300L, 150L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    // The new state is read from isMuted when the timer finishes, not when it was
                    // started.
                    val newIsMuted = !isMuted

                    if (newIsMuted) {
                        // Mute action
                        if (!isTutorMode) {
                            setLocalMicMuted(true)
                        } else {
                            mLiveSessionViewModel.setMicEnabled(false)
                            HmsManager.setMicEnabled(false)
                        }
                        binding?.layoutMicControls?.ivMic?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                /* res = */ resources,
                                /* id = */ R.drawable.ic_new_mic_off,
                                /* theme = */ theme
                            )
                        )

                        showMessage(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
                    } else {
                        // Unmute action
                        if (!isTutorMode) {
                            setLocalMicMuted(false)
                        } else {
                            mLiveSessionViewModel.setMicEnabled(true)
                            HmsManager.setMicEnabled(true)
                        }
                        binding?.layoutMicControls?.ivMic?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                /* res = */ resources,
                                /* id = */ R.drawable.ic_new_mic,
                                /* theme = */ theme
                            )
                        )
                        showMessage(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
                    }

                    // isMuted changes only after the SDK and icon updates, so the view model and
                    // sync below get the final value.
                    isMuted = newIsMuted

                    mLiveSessionViewModel.updateMicMuted(isMuted)

                    if (mLiveSessionViewModel.shouldSyncMicState()) {
                        mLiveSessionViewModel.syncMicState(isMuted)
                    }
                }
            }.start()
        }
    }

    fun restoreSession(sessionData: MetaDataStateFromDB?) {
        // Restoration runs at most once: after a session has been restored, later calls return
        // here without reading sessionData.
        if(mLiveSessionViewModel.isSessionStateRestored()) return

        if (sessionData?.getSession() != null) {
            mLiveSessionViewModel.setSessionStateRestored(true)

            mLiveSessionViewModel.setSession(sessionData.getSession())

            // The peer's pc session is optional; a missing peer or pc session leaves the existing
            // value untouched.
            sessionData.getPeer()?.getPcSession()?.let {
                mLiveSessionViewModel.setPcSession(it)
            }

        } else {
            // With no session, the flag stays false so a later call can still restore.
            mLiveSessionViewModel.setSessionStateRestored(false)
        }
    }

    fun handlePublishStarted(streamId: String) {
        AppLogger.d("@@LiveSessionActivity", "onPublishStarted: ")
        if (!mLiveSessionViewModel.isParticipantAdded()) {
            AppLogger.d("@@LiveSessionActivity", "onPublishStarted: creating participant")
            val mPeer = RoomParticipants(
                userName,
                ChatCountManager.getInstance().getDisplayName(),
                android.R.drawable.sym_contact_card,
                false,
                false,
                MessageType.REJECTED.ordinal,
                defaultRole,
                dataManager.getLoggedInUserId(),
                "",
                false,
                null,
                null
            )
            // Index 0 puts the local participant first in the list. The list is refreshed before
            // the event so listeners see the new entry.
            ChatCountManager.getInstance().getParticipants().add(0, mPeer)
            ChatCountManager.getInstance().getParticipants().size
            ChatCountManager.getInstance().refreshParticipants()
            ChatCountManager.getInstance().getEventBus().send(
                ParticipantsUpdatedEvent()
            )
            syncSessionState()
        } else {
            // When the participant already exists, only the publish start is logged, on the UI
            // thread.
            runOnUiThread { logPublishStarted(streamId) }
        }

        CoroutineScope(Dispatchers.Main).launch {
            // A pending task takes priority over the owner check.
            if (shouldRunPendingTask) {
                runPendingTask()
            } else if (dataManager.getSessionOwnerId() == "$pendingAction") {
                if (!mLiveSessionViewModel.isStreamActive()) {
                    delay(timeMillis = timeoutMs)
                }
            }
        }
    }

    fun setupSeekBar() {
        AppLogger.d("@@LiveSessionActivity", "setSeekBar: ")

        binding?.layoutVolume?.seekBar?.max = 10
        binding?.layoutVolume?.seekBar?.progress = mLiveSessionViewModel.getVolume().toInt()

        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                AppLogger.d("@@LiveSessionActivity", "seek value: $progress")
                // The lowest volume is 1, giving a range of 1 to 10. Setting progress here fires
                // this callback again with 1, so volume 1.0 is applied twice.
                if(progress == 0) {
                    binding?.layoutVolume?.seekBar?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else {
                    mLiveSessionViewModel.setVolume(progress.toDouble())
                }
                // Volume is applied only when the current track is a remote HMS audio track;
                // otherwise only the stored value changes.
                val audioTrack = mLiveSessionViewModel.getAudioTrack() as? HMSRemoteAudioTrack
                audioTrack?.setVolume(mLiveSessionViewModel.getVolume())

                onVideoStateChanged(mLiveSessionViewModel.getVolume().toInt())

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    lateinit var simpleExoplayer: SimpleExoPlayer

    private var savedWindowIndex = 0
    private var savedPosition: Long = 0
    private var wasPlayWhenReady = false

    private var bufferedPositionMs: Long = 0

    // Stores the player state so that playback can be resumed later.
    fun savePlayerState() {
        // simpleExoplayer is lateinit, so nothing is saved before it has been assigned.
        if (::simpleExoplayer.isInitialized) {
            wasPlayWhenReady = simpleExoplayer.playWhenReady
            savedWindowIndex = simpleExoplayer.currentWindowIndex
            // Negative content positions are stored as 0, so -5 ms becomes 0.
            savedPosition = 0.coerceAtLeast(simpleExoplayer.contentPosition.toInt()).toLong()
        }
    }

    fun setAvatarVisible(isVisible: Boolean) {
        if (isVisible) {
            binding?.layoutAvatar?.root?.let { it.show() }
            binding?.layoutAvatar?.ivAvatar?.let {
                Glide.with(this)
                    .load(dataManager.getUserImageUrl())
                    .into(it)
            }
        } else {
            binding?.layoutAvatar?.root?.let { it.hide() }
        }
    }

    fun updateStudentRaiseHandStatus(newMessage: String?) {
        AppLogger.d("@@LiveSessionActivity", "updateStudentRaiseHandStatus: ")
        try {
            // Null or malformed JSON throws, and the catch below logs it and otherwise ignores it.
            val updatedMsg =
                Gson().fromJson(newMessage, HMSMetaData::class.java).isHandraiseEnable()
            // Only these two exact strings change state; any other value is ignored.
            if (updatedMsg == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                val message = getString(R.string.tutor_has_disabled_handraise)
                showCustomToastMessage(
                    message,
                    R.drawable.ic_new_hand_raise_message
                )
                updateHandRaiseIcon()
            } else if (updatedMsg == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                // Re-enabling clears any earlier request state, so the student starts again from
                // HR_NONE.
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }
        } catch (jsonSyntaxException: Exception) {
            AppLogger.d("@@LiveSessionActivity", "updateStudentRaiseHandStatus: ERROR: ${jsonSyntaxException.message}")
        }
    }

    fun resetHandRaiseIcon() {
        // A zero delay still defers the update until after the current work on the main thread.
        postDelayedIfAlive(
            {
                // Only students with hand raise enabled and no active request get the disabled
                // icon, and only while the side panel is visible.
                if (!isTutorMode && mLiveSessionViewModel.isHandRaiseEnabled() && !mLiveSessionViewModel.isHandRaiseActive()) {
                    if (binding?.layoutSidePanel?.isVisible == true) {
                        updateHandRaiseIcon()
                        binding?.ivHandRaise?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_hand_raised_disabled,
                                theme
                            )
                        )
                    }
                }
            }, 0L
        )
    }

    fun adjustSideMargins() {
        // Both layouts must be non-null and inside a ConstraintLayout; otherwise these casts
        // throw.
        val layoutParams = cta1Layout?.layoutParams as ConstraintLayout.LayoutParams
        // 180 dp is converted to pixels and rounded. Both layouts get the same inset.
        layoutParams.leftMargin = 180f.dpToPx(this).roundToInt()
        cta1Layout?.layoutParams = layoutParams
        val layoutParams1 = bottomControlsLayout?.layoutParams as ConstraintLayout.LayoutParams
        layoutParams1.s = ConstraintLayout.LayoutParams.UNSET
        layoutParams1.rightMargin = 180f.dpToPx(this).roundToInt()
        bottomControlsLayout?.layoutParams = layoutParams1

    }

    fun refreshPanelVisibility() {
        resetPanels()
        // Corners are square only when both the overlay and the side panel are gone. A null
        // binding also leads to rounded corners.
        if (binding?.frameOverlay?.isGone == true) {
            if (binding?.layoutSidePanel?.isGone == true) {
                setVideoRoundCorners(false)
            } else setVideoRoundCorners(true)
        }else setVideoRoundCorners(true)
    }

    fun updateHandRaiseIcon(isHandRaised: Boolean = false) {
        if (isHandRaised) {
            binding?.ivHandRaise?.hide()
        } else {
            // The icon stays as it is only during a request or accepted raise while the side panel
            // shows; every other path hides it.
            if(mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ || mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC) {
                if(binding?.layoutSidePanel?.isGone == true){
                    binding?.ivHandRaise?.hide()
                }
            } else binding?.ivHandRaise?.hide()
        }
    }

}

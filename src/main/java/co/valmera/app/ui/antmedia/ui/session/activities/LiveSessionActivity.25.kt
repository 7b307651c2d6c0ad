package co.valmera.app.ui.antmedia.ui.session.activities

import android.graphics.PorterDuff
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.app.core.databinding.LiveSessionBinding
import com.app.core.ui.common.extensions.gone
import com.app.core.ui.common.extensions.invisible
import com.app.core.ui.common.extensions.visible
import com.app.core.ui.live.session.components.chat.ChatCountManager
import com.app.core.ui.live.session.components.collectors.EventsCollector
import com.app.core.ui.live.session.components.viewmodel.LiveSessionViewModel
import com.app.core.utils.AppLogger
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    val eventsCollector: EventsCollector by lazy { EventsCollector() }

    private var playerEventsCollector: PlayerEventsCollector? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var binding: LiveSessionBinding? = null

    private var isSessionStarted = false
    private var isPlayerReady = false
    private var isReconnecting = false
    private var isRecording = false

    private var studentId: String? = null

    private var selectedIndex = -1
    private var description2View: TextView? = null

    fun showCustomToastMessage(message: String, drawable: Int?) {
        CoroutineScope(Dispatchers.Main).launch {
            // The toast appears 800 ms after the call and is hidden 3000 ms after it appears. Each
            // call runs in its own coroutine.
            delay(800)
            binding?.toastText?.text = message
            binding?.toastLayout?.visible()
            // With a drawable the icon image is replaced; without one the icon is hidden.
            drawable?.let {
                binding?.toastIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, drawable, theme)
                )
            }
                ?: run {
                    binding?.toastIcon?.gone()
                }
            // SRC_IN keeps the icon's shape and paints it white.
            binding?.toastIcon?.setColorFilter(
                ContextCompat.getColor(this@LiveSessionActivity, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
            delay(3000)
            binding?.toastLayout?.gone()
        }
    }

    fun setFullScreenView() {
        AppLogger.d("@@LiveSessionActivity", "setFullScreenView: ")
        binding?.fullScreenLayout?.gone()
        updateHeaderVisibility()
        binding?.controlsBinding?.minimizeIcon?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_minimize, null)
        )

        binding?.controlsBinding?.root?.gone()
        // Stretch the video container over the whole parent
        binding?.videoContainer?.let {
            with(it.layoutParams as ConstraintLayout.LayoutParams) {
                startToStart = binding?.videoParent?.id!!
                endToEnd = binding?.videoParent?.id!!
                topToTop = binding?.videoParent?.id!!
                bottomToBottom = binding?.videoParent?.id!!
                // -1 is ConstraintLayout's UNSET, which drops the end-to-start constraint so the
                // container is no longer placed beside another view.
                endToStart = -1
                height = ConstraintLayout.LayoutParams.MATCH_PARENT
                width = ConstraintLayout.LayoutParams.MATCH_PARENT
                marginStart = 0
                marginEnd = 0
                topMargin = 0
                bottomMargin = 0
                // Reassigning layoutParams requests a new layout; changing the fields in place
                // would not.
                it.layoutParams = this
            }
        }
        // Clears any background drawable before the solid black color is set.
        binding?.videoContainer?.setBackgroundResource(0)
        binding?.videoContainer?.setBackgroundColor(resources.getColor(R.color.black))
    }

    fun showBanner(message: String) {
        binding?.bannerBinding?.root?.visible()
        binding?.bannerBinding?.bannerText?.text = message
        binding?.bannerBinding?.bannerIcon?.let {
            Glide.with(this)
                .load(dataManager.getProfileImage())
                .into(it)
        }
        binding?.bannerBinding?.bannerButton?.setOnClickListener {
            onBackClicked(it)
        }
    }

    fun showToastMessage(message: String, duration: Int) {
        // Posting to the main dispatcher lets this be called from any thread.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, message, duration).show()
        }
    }

    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { dialogInterface, id ->
                onFallbackDialogConfirm(dialogInterface, id)
            }
            .setNegativeButton(R.string.cancel) { dialogInterface, id ->
                onFallbackDialogCancel(dialogInterface, id)
            }
            .setCancelable(false)
            .create()
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSourceFactory =
        DefaultMediaSourceFactory(this)

    fun subscribeToEvents() {
        // Counts are read on the IO scheduler and delivered on the main thread. An error is only
        // printed, and it ends this subscription. Disposing compositeDisposable stops it.
        compositeDisposable.add(
            ChatCountManager.getInstance().studentCount.summary
                .subscribeOn(schedulerProvider.ioScheduler())
                .observeOn(schedulerProvider.mainScheduler())
                .subscribe(
                    {
                        onLiveEvent(it)
                    },
                    {
                        it.printStackTrace()
                    }
                )
        )
        // Session state is collected in lifecycleScope, so collection is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            observeSessionState()
        }
    }

    fun setMenuVisibility(menuState: Int, isTimerActive: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: ")
        // Only states 0 and 1 change the controls; any other value skips straight to the
        // live-stream check below.
        when (menuState) {
            0 -> {
                binding?.tutorVideoView?.visible()
                binding?.controlsBinding?.minimizeIcon?.gone()
                binding?.controlsBinding?.countText?.gone()
                binding?.bufferingText?.visible()
                binding?.hmsStatusText?.visible()
                updateHeaderVisibility()

                binding?.micStatusText?.gone()
                binding?.controlsBinding?.cameraIcon?.gone()
                binding?.controlsBinding?.pollIcon?.visible()
                binding?.controlsBinding?.handRaiseIcon?.visible()
                binding?.controlsBinding?.handRaiseLabel?.visible()
                binding?.controlsBinding?.rightLabel?.gone()
                binding?.controlsBinding?.muteIcon?.visible()
                binding?.handRaiseIconHolder?.gone()
            }
            1 -> {
                AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: hiding handraise icons")
                binding?.handRaiseText?.visibility = View.GONE
                binding?.controlsBinding?.handRaiseIcon?.gone()
                binding?.controlsBinding?.micIcon?.gone()
                // The video view is not refreshed while a timer is active.
                if (!isTimerActive) {
                    refreshVideoView()
                }
                binding?.controlsBinding?.minimizeIcon?.visible()
                binding?.controlsBinding?.countText?.invisible()
                binding?.bufferingText?.gone()
                binding?.hmsStatusText?.gone()
                binding?.micStatusText?.visible()
                // The camera icon is shown only when hand raise is disabled.
                if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                    binding?.controlsBinding?.cameraIcon?.gone()
                } else {
                    binding?.controlsBinding?.cameraIcon?.visible()
                }
                hideMicStatus()
                binding?.controlsBinding?.handRaiseLabel?.invisible()
                binding?.controlsBinding?.rightLabel?.visible()
                // In landscape the mute icon keeps whatever visibility it already had.
                if (isPortraitMode()) {
                    binding?.controlsBinding?.muteIcon?.gone()
                }
            }
        }
        // When the live stream is active this overrides both menu states: buffering text shows
        // only while recording, and the HMS and mic status texts are hidden.
        if (mLiveSessionViewModel.isLiveStreamActive()) {
            if (isRecording) {
                binding?.bufferingText?.visible()
            } else {
                binding?.bufferingText?.gone()
            }
            binding?.hmsStatusText?.gone()
            binding?.micStatusText?.gone()
        }
    }

}

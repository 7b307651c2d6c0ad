package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.core.main.databinding.LiveSessionBinding
import app.core.main.ui.common.helpers.ViewUtils
import app.core.main.ui.live.events.PlaybackStartedEvent
import app.core.main.ui.live.session.stream.managers.ChatCountManager
import app.core.main.ui.live.session.stream.viewmodels.LiveSessionViewModel
import app.core.main.util.logD
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    companion object {
        private const val PARAM_IS_TUTOR = "PARAM_IS_TUTOR"
        private const val PARAM_IS_DEEPLINK = "PARAM_IS_DEEPLINK"
        private const val PARAM_IS_EXISTING_SESSION = "PARAM_IS_EXISTING_SESSION"
        private const val PARAM_WHO_CALLED_ME = "PARAM_WHO_CALLED_ME"
        private const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"
        private const val PARAM_IS_AGORA = "PARAM_IS_AGORA"
        private const val PARAM_LIST = "PARAM_LIST"
        private const val LIVE_SESSION_ID = "LIVE_SESSION_ID"
        private const val PARAM_SCREEN_TYPE = "PARAM_SCREEN_TYPE"
        private const val PARAM_VIDEO_TYPE = "PARAM_VIDEO_TYPE"
        private const val PARAM_MIC_TYPE = "PARAM_MIC_TYPE"
        private const val PARAM_CAMERA_TYPE = "PARAM_CAMERA_TYPE"
        private const val PARAM_PC_SESSION = "PARAM_PC_SESSION"

        fun buildIntent(
            context: Context,
            tutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            existingSession: String? = null,
            whoCalledMe: String,
            isTrialClass: Boolean? = false,
            isAgoraType: Int?,
            list: String? = null,
            screenType: String? = null,
            videoType: Boolean? = true,
            micType: Boolean? = true,
            cameraType: Int? = null,
            isPCSessionEnabled: Boolean? = false
        ): Intent {
            // Each argument is stored under its own key. The session ID uses LIVE_SESSION_ID
            // rather than a PARAM_ key.
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra(PARAM_IS_TUTOR, tutor)
                .putExtra(LIVE_SESSION_ID, sessionID)
                .putExtra(PARAM_IS_DEEPLINK, isDeeplink)
                .putExtra(PARAM_IS_EXISTING_SESSION, existingSession)
                .putExtra(PARAM_WHO_CALLED_ME, whoCalledMe)
                .putExtra(PARAM_IS_TRIAL_CLASS, isTrialClass)
                .putExtra(PARAM_IS_AGORA, isAgoraType)
                .putExtra(PARAM_LIST, list)
                .putExtra(PARAM_SCREEN_TYPE, screenType)
                .putExtra(PARAM_VIDEO_TYPE, videoType)
                .putExtra(PARAM_MIC_TYPE, micType)
                .putExtra(PARAM_CAMERA_TYPE, cameraType)
                .putExtra(PARAM_PC_SESSION, isPCSessionEnabled)
        }
    }

    var selectedIndex = -1
    var cta1TitleView: TextView? = null
    var cta1TextView: TextView? = null
    var isTrialClass = false

    var isHlsDisposed: Boolean = false

    @Inject
    lateinit var compositeDisposable: CompositeDisposable

    var classId: Int = -1
    var isHlsEnabled: Boolean = false
    private var binding: LiveSessionBinding? = null
    var hmsRoomId: String? = null
    var isPollActive3 = false
    var isAutoExit: Boolean = false
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var isTutor = false

    fun startFloatingAnimation() {
        // Watermarks are shown and animated only for non-tutors.
        if (!isTutor) {
            CoroutineScope(Dispatchers.Main).launch {
                if (ViewUtils.isTrue(mLiveSessionViewModel.isUserWatermarkEnabled())) {
                    binding?.tvWatermarkName?.text = userName
                    binding?.tvWatermarkDetail?.text =
                        dataManager.getWatermarkDetail() ?: dataManager.getWatermarkDetailFallback()
                    binding?.llUserWatermark?.visibility = View.VISIBLE
                    binding?.llFloatingWatermark?.visibility = View.VISIBLE
                }
                if (ViewUtils.isTrue(mLiveSessionViewModel.getOrganizationDetails()?.isWatermarkImg)) {
                    // A blank waterMarkUrl falls back to appIconUrl. Null organization details
                    // give null, so the launcher icon is loaded instead.
                    val waterMarkUrl = mLiveSessionViewModel.getOrganizationDetails()?.let { details ->
                        details.waterMarkUrl.takeIf { it.isNotBlank() } ?: details.appIconUrl
                    }
                    if (ViewUtils.isNotNullOrEmpty(waterMarkUrl)) {
                        binding?.ivWatermark?.let {
                            Glide.with(this@LiveSessionActivity)
                                .load(waterMarkUrl)
                                .into(it)
                        }
                    } else {
                        binding?.ivWatermark?.let {
                            Glide.with(this@LiveSessionActivity)
                                .load(R.mipmap.ic_launcher)
                                .into(it)
                        }
                    }
                    // imageAlpha runs from 0 to 255, so 130 is about half opaque.
                    binding?.ivWatermark?.imageAlpha = 130
                    binding?.ivWatermark?.visibility = View.VISIBLE

                    binding?.ivWatermark?.let {
                        Glide.with(this@LiveSessionActivity).load(
                            dataManager.getWatermarkImageUrl()
                        ).into(it)
                    }
                }
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                // First tick runs at once, then one every 3000 ms.
                Timer().schedule(FloatingAnimationTimerTask(this@LiveSessionActivity), 0, 3000)
            }
        }
    }


    /**
     * Holds the activity only weakly, so the Timer thread does not keep it alive; once it is
     * collected, each tick does nothing.
     */
    private class FloatingAnimationTimerTask(activity: LiveSessionActivity) : TimerTask() {
        private val mReference: WeakReference<LiveSessionActivity> = WeakReference(activity)

        override fun run() {
            mReference.get()?.let { activity ->
                activity.runOnUiThread {
                    // The binding can be null by the time a tick runs; that tick is skipped.
                    val binding = activity.binding ?: return@runOnUiThread
                    // While isPollActive3 is true, all watermarks hold their current positions.
                    if (activity.isPollActive3.not()) {
                        // The user watermark drifts up 1px per tick and stops once y is no longer
                        // above 198, e.g. from y = 500 that takes 302 ticks, about 15 minutes at
                        // one tick per 3 s.
                        if (binding.llUserWatermark.y > 198)
                            binding.llUserWatermark.y -= 1f
                        // The floating watermark moves down 2px per tick and stops once y reaches
                        // the root height.
                        if (binding.llFloatingWatermark.y < binding.root.height.toFloat()) {
                            // At or above the top edge, it gets a new random x in [0, root width),
                            // since nextFloat() is in [0, 1).
                            if (binding.llFloatingWatermark.y <= 0f) {
                                binding.llFloatingWatermark.x = Random.nextFloat()
                                    .toFloat() * binding.root.width
                            }
                            binding.llFloatingWatermark.y += 2f
                        }
                        binding.ivWatermark.x++
                    }

                }
            }
        }

    }

    fun startPlayback(exoPlayerURL: String) {
        logD("@@LiveSessionActivity", "startPlayback: exoPlayerURL: $exoPlayerURL")

        // Runs on the main dispatcher because the steps change views. The PlaybackStartedEvent is
        // sent only after the UI and poll state are updated.
        lifecycleScope.launch(Dispatchers.Main) {
            setStreamName(exoPlayerURL)
            mLiveSessionViewModel.setPlaybackStarted(true)
            onStreamStopped()
            restartStream()
            binding?.llPlaybackPlaceholder?.visibility = View.GONE
            binding?.tvWaitingMessage?.visibility = View.GONE
            updatePlaybackUi()
            refreshPollState()
            ChatCountManager.getInstance().getEventBus().send(PlaybackStartedEvent())


        }
    }

    fun requireFromMethod(requestCode: Int, fromMethod: String) {

    }

    /**
     * Reports no supported content types.
     */
    override fun getSupportedTypes(): IntArray {
        return IntArray(0)
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {

    }
}

package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.shared.core.databinding.LiveSessionBinding
import app.shared.core.ui.common.views.ViewUtils
import app.shared.core.ui.common.views.dialogs.ConfirmDialogFragment
import app.shared.core.ui.common.views.listeners.DialogActionListener
import app.shared.core.ui.live.session.main.hms.HmsManager
import app.shared.core.ui.live.session.main.viewmodel.LiveSessionViewModel
import app.shared.core.ui.live.utils.MessageType
import app.shared.core.utils.AppLogger
import app.shared.core.utils.dpToPx
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import live.hms.video.sdk.HMSUpdateListener
import org.webrtc.RendererCommon

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {

    /**
     * Stays null until the layout is bound; every access uses a safe call, so view updates do
     * nothing while it is null.
     */
    private var binding: LiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isAudioMuted: Boolean = false

    private var sessionType: Int = -1

    private var viewMode = 1
    private var isScheduled: Boolean = false
    private var roomTitle = ""

    private var classId = -1

    private var endTimeMillis = 0L
    private var bufferedPositionMs = 0L

    private var alertDialog: AlertDialog? = null
    private var isRecording2: Boolean = false

    private var batchCode: String = ""

    private var isTutor: Boolean = false

    private var description1View : TextView?=null
    private var selectedIndex: Int = -1


    fun initViews() {
        AppLogger.d("@@LiveSessionActivity", "initViews: ")
        setupSeekBar()
        setVideoRoundCorners(true)
    }


    /**
     * The DRM provider argument is ignored and a new default factory is returned each call.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider?): MediaSourceFactory {
        return DefaultMediaSourceFactory(this)
    }

    fun fetchStudentSessionMetaData(delayMillis: Long) {
        if (!mLiveSessionViewModel.isTutorSession()) {
            AppLogger.d("@@LiveSessionActivity", "fetchSessionMetaDataForStudent: ")
            postDelayedIfAlive({
                HmsManager.fetchMetaData(FetchMetaDataCallback(this@LiveSessionActivity))
            }, delayMillis)
        }
        // The flag is cleared for tutor sessions too, even though no fetch is scheduled for them.
        mLiveSessionViewModel.setShouldFetchMetaData(false)
    }


    fun initWebRtc() {
        AppLogger.d("@@LiveSessionActivity", "initWebRtc: ")
        // Either flag being set stops a second connection; both are set only after connectToWebRtc
        // returns.
        if (mLiveSessionViewModel.isWebRtcInitialised()) return
        if (mLiveSessionViewModel.isStudentInWebRtc()) return
        AppLogger.d("@@LiveSessionActivity", "initWebRtc: isStudentInWebRtc: false")
        connectToWebRtc()
        mLiveSessionViewModel.setWebRtcInitialised(true)
        mLiveSessionViewModel.setStudentInWebRtc(true)
    }

    fun observeViewModel() {
        // Poll count, hand raise and metadata updates are observed only by non-tutor users; live
        // data events are observed by everyone.
        if (!mLiveSessionViewModel.isTutorUser()) {
            mLiveSessionViewModel.pollCountVisibility().observe(this@LiveSessionActivity, this::updatePollCountVisibility)
            mLiveSessionViewModel.handRaiseChanged().observe(this@LiveSessionActivity, this::onHandRaiseChanged2)
            mLiveSessionViewModel.hmsMetaData().observe(this@LiveSessionActivity, this::onHmsMetaDataReceived)
        }
        mLiveSessionViewModel.liveDataEvent().observe(this@LiveSessionActivity, this::onLiveDataEvent)
    }

    fun updateLeaveButtonText() {
        binding?.layoutControls?.tvLeave?.text = if (isTutor) getString(R.string.end_live) else getString(R.string.leave)
    }

    fun showEndSessionDialog() {
        val dialog = ConfirmDialogFragment.newInstance(
            getString(R.string.end_session), getString(R.string.continue_session),
            getString(R.string.no_attendees_warning), getString(R.string.no_attendees_have_joined_your_live_session)
        )
        dialog.setListener(object : DialogActionListener {
            override fun onCancelClick() {
                dialog.dismiss()
            }

            override fun onConfirmClick() {
                // The session end is requested before the dialog is dismissed.
                endLiveSession(1000L)
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.no_attendees_warning))
    }

    /**
     * Not cancellable, so the OK button is the only way to close it, always through
     * onDialogDismissed.
     */
    fun createAlertDialog(): AlertDialog = AlertDialog.Builder(this)
        .setPositiveButton("OK") { dialog, which ->
            onDialogDismissed(dialog, which)
        }
        .setCancelable(false)
        .create()

    fun applySessionData(it: ExistingData) {
        endTimeMillis = it.expectedDuration
        // Keeps a fixed 300 ms lead over the expected duration, e.g. 3,600,000 becomes 3,600,300.
        bufferedPositionMs = endTimeMillis + 300L
        // Only a value of exactly 1 counts as true; 0 or any other number leaves the flag false.
        isAudioMuted = it.isWeb == 1
        isScheduled = it.isSchedule == 1
        roomTitle = it.title
        batchCode = it.batchCode
        sessionType = it.type
        mLiveSessionViewModel.setLocalLogEnabled(it.isLocalLogEnabled)
        // A null stream key leaves whatever key the view model already holds.
        if (it.streamKey != null) mLiveSessionViewModel.setStreamKey(it.streamKey)


        // An empty title leaves the current title text untouched.
        if (roomTitle != "") {
            binding?.layoutControls?.tvTitle?.text = roomTitle

        }
        // Called last, after the log flag and stream key have been passed to the view model.
        mLiveSessionViewModel.onExistingSessionLoaded()
    }

    fun showSideMenuFragment(fragment: Fragment) {
        AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: ")
        // Acts as a toggle: a hidden container is filled and shown, a visible one is disposed.
        if (binding?.fragmentContainer?.visibility == View.GONE) {
            AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: showing fragment")
            supportFragmentManager.l().r(R.id.fragmentContainer, fragment).i()
            binding?.fragmentContainer?.let { ViewUtils.show(it) }
        } else {
            AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            disposeSideMenu()
        }
        // The layout is recomputed for the current orientation whichever branch ran.
        handleOrientationChanges(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    }


    fun setFitScreenView() {
        AppLogger.d("@@LiveSessionActivity", "setFitScreenView: ")
        binding?.clVideoLayout?.let { ViewUtils.show(it) }
        refreshVideoView()
        binding?.layoutControls?.root?.let { ViewUtils.show(it) }
        binding?.layoutControls?.root?.let { ViewUtils.show(it) }
        binding?.layoutControls?.ivScreenToggle?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_maximize, null))
        // 16 dp becomes 32 px on a density-2 screen.
        val margin = 16f.dpToPx()
        binding?.flVideoFrame?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.s = binding?.clParent?.id!!
            params.t = binding?.clVideoLayout?.id!!
            params.h = binding?.clParent?.id!!
            params.k = binding?.clParent?.id!!

            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            // MATCH_CONSTRAINT lets the width stretch between the start and end anchors, less the
            // margins.
            params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

            params.marginStart = margin
            params.marginEnd = margin
            params.topMargin = margin
            params.bottomMargin = margin

            it.layoutParams = params
        }
        binding?.flVideoFrame?.setBackgroundResource(R.drawable.less_rounded_corners)
        val scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        mLiveSessionViewModel.setScalingType(scalingType.name)
        binding?.surfaceViewRenderer?.let { surfaceViewRenderer ->
            surfaceViewRenderer.setScalingType(scalingType)
        }
    }

    @SuppressLint("WrongConstant")
    fun showSnackbar(message: String, duration: Int, type: Int) {
        postDelayedIfAlive({
            lastMessage = message
            binding?.layoutControls?.root?.visibility = View.VISIBLE
            snackbar = Snackbar.make(findViewById<View>(R.id.flSnackbarParent), message, duration)
            snackbar?.s(SnackbarDismissCallback(this))
            when (type) {
                MessageType.NETWORK_DISCONNECTED.ordinal -> snackbar?.k0(ContextCompat.getColor(this, R.color.color_FF4C4C))
                MessageType.NETWORK_CONNECTED.ordinal -> snackbar?.k0(ContextCompat.getColor(this, R.color.color_34C176))
                // A type of 0 gets the same sky-blue colour as SESSION_TIMER_UPDATE and the same
                // centred, full-width layout below; types not listed in either when fall to the
                // else branch.
                MessageType.SESSION_TIMER_UPDATE.ordinal, 0 -> snackbar?.k0(ContextCompat.getColor(this, R.color.colorSkyBlue))
                MessageType.TUTOR_NETWORK_DISCONNECTED.ordinal -> snackbar?.k0(ContextCompat.getColor(this, R.color.gray_dark))
            }
            val params: FrameLayout.LayoutParams
            // Both branches assign params, so it is definitely set before being applied to the
            // snackbar view after the when.
            when (type) {
                MessageType.NETWORK_DISCONNECTED.ordinal,
                MessageType.NETWORK_CONNECTED.ordinal,
                MessageType.SESSION_TIMER_UPDATE.ordinal,
                MessageType.TUTOR_NETWORK_DISCONNECTED.ordinal,
                0 -> {
                    params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    val textView = snackbar?.G()?.findViewById<View>(R.id.snackbar_text) as TextView

                    // From API 23 the text is centred with textAlignment; older versions fall back
                    // to horizontal gravity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    } else {
                        textView.gravity = Gravity.CENTER_HORIZONTAL
                    }
                    val textSize = resources.getDimensionPixelSize(R.dimen._5ssp).toFloat()
                    textView.textSize = textSize
                    params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    // translationY is in pixels, so the snackbar is lifted 190 px in tutor mode
                    // and 250 px otherwise.
                    if (isTutorMode()) {
                        snackbar?.G()?.translationY = -190F
                    } else {
                        snackbar?.G()?.translationY = -250F
                    }
                }
                else -> {
                    snackbar?.k0(ContextCompat.getColor(this, R.color.colorSkyBlue))
                    params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    )
                    params.gravity = Gravity.BOTTOM
                }
            }
            snackbar?.G()?.layoutParams = params
            snackbar?.P(1)
            snackbar?.U()
            // The UI reset only happens once the session has started and the view model asks for
            // it.
            if (sessionStarted && mLiveSessionViewModel.shouldResetUi()) {
                resetUi()
            }
        }, 0)
    }
}

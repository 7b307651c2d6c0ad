package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import e.a.a.u.LiveSessionBinding
import e.a.a.w.a.b.a.e.HmsManager
import e.a.a.w.a.b.a.i.LiveSessionViewModel
import e.a.a.w.c.p0.ViewUtils
import e.a.a.w.c.p0.h.DialogListener
import e.a.a.x.AppLogger
import e.a.a.x.t0.LiveClassEndedEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {

    var isMuted = false
    var isExoRestarting = false
    var isHlsDisposed = false
    var isCameraOn = false
    var endTimeMillis = 0L
    var isRecording = false
    var isTutor = false
    var isHandRaised = false
    var isPollActive = false
    var mIsHostPresent = false

    var connectionHandler: c.b.a.c_2? = null
    var progressDialog: DialogListener? = null

    var binding: LiveSessionBinding? = null

    var classId = -1
    var selectedIndex = -1

    var canGoBack = false
    var isAudioMuted = false
    var isVideoMuted = false

    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var endedByTutor: Boolean? = false

    var fallbackAlertDialog: c.b.a.c_2? = null

    fun onFallbackDialogConfirm(di: DialogInterface, pos:Int){
        requireFromMethod(9, "setPositiveButton")
        lifecycleScope.launch(Dispatchers.Main) {
            // The video view refresh runs on the main dispatcher.
            mLiveSessionViewModel.getLiveSessionHelper()?.refreshVideoView?.m(true)
        }
    }

    fun onFallbackDialogCancel(di: DialogInterface, pos:Int){
        requireFromMethod(10, "setNegativeButton")
        exitAfterDelay(0L)
    }

    private fun onEndLiveSessionSuccess(endLiveClassResponseModel: EndLiveClassResponseModel) {
        // All open dialogs are dismissed before the events are sent and the exit is scheduled.
        progressDialog?.dismiss()
        connectionHandler?.dismiss()

        secondaryDialog?.dismiss()

        AppLogger.d("@@LiveSessionActivity", "insides endLiveSession tutor end: ")

        (this.application as ValmeraApplication).getEventBus()
            .send(LiveClassEndedEvent(endedByTutor))

        // handle sharable link content data observer here
        val endLiveSessionResponseData = endLiveClassResponseModel.getData()
        val sessionShareabilityApproved: AppSharingData? = endLiveSessionResponseData?.getShareabilityDialog()
        // The sharing data is sent only when the response carries it; otherwise only the
        // class-ended event goes out.
        if(sessionShareabilityApproved != null)
            (this.application as ValmeraApplication).getEventBus().send(sessionShareabilityApproved)
        // Unlike the cancel and exit-confirm paths, which exit with no delay, this exit waits 500
        // ms after the events are sent.
        exitAfterDelay(500L)
    }

    fun onInternetFlowNotWorking(isNotWorking: Boolean?){
        // A null value does nothing; only true shows the fallback dialog.
        isNotWorking?.let {
            if (it) {
                requireFromMethod(7, "observeInternetFlowNotWorkingDialog")
                fallbackAlertDialog?.show()
            } else {
                requireFromMethod(8, "observeInternetFlowNotWorkingDialog")
            }
        }
    }

    fun showNetworkErrorMessage(message: String){
        binding?.layoutNetworkError?.root?.let { ViewUtils.show(it) }
        binding?.layoutNetworkError?.tvMessage?.text = message
        binding?.layoutNetworkError?.ivNetworkError?.let {
            f.d.a.b_2.w(this).n(R.drawable.ic_network_failed_loading).D0(it)
        }
    }

    fun onPollCountUpdated(hasNewPolls: Boolean?){
        // The poll count badge is only shown while the polls screen is not open
        if (ViewUtils.isTrue(hasNewPolls) && !getPollsFragment().isVisible) {
            val tvPollCount = findViewById<TextView>(R.id.tvPollCount)
            ViewUtils.show(tvPollCount)
        } else {
            val tvPollCount = findViewById<TextView>(R.id.tvPollCount)
            ViewUtils.hide(tvPollCount)
        }
    }

    fun hideNoticeLayout(){
        binding?.llNotice?.visibility = View.GONE
        // The layout is refreshed after the notice is hidden.
        refreshLayout()
    }

    fun onExitDialogConfirm(di: DialogInterface?, which: Int){
        // Dismissal, session cleanup and exit all run on the UI thread in this order, so
        // cleanUpSession finishes before the exit is scheduled.
        runOnUiThread {
            di?.dismiss()
            cleanUpSession()
            exitAfterDelay(0L)
        }
    }

    fun onHmsMetaDataReceived(it: HMSMetaDataValues){
        val hmsManager: HmsManager = HmsManager
        hmsManager.handleMetaData(it, ::onHmsSessionMetaDataSuccess, ::onHmsSessionMetaDataFailure)
        // Every user applies the metadata through HmsManager, but only a tutor also pushes it to
        // the view model.
        if (isTutor)
            mLiveSessionViewModel.updateSessionMetaData(it)
    }

    fun onHandRaiseChanged(isHandRaisedClicked: Boolean?){
        AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: isActivityHandRaiseClicked: $isHandRaisedClicked")
        // A null value fails the non-null assertion and throws instead of being ignored.
        onClickBottomMenu(isHandRaisedClicked!!)
    }

    fun onLiveDataEvent(enable: Boolean?){
        AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: ")
        // A null value fails the non-null assertion and throws instead of being ignored.
        handleOrientationChanges(enable!!)
    }

    fun onCloseClicked(view: View?){
        finish()
    }
}

package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.pm.ActivityInfo
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.antmedia.ui.session.hms.manager.HmsManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.extensions.hide
import co.valmera.app.ui.common.extensions.show
import co.valmera.app.ui.liveclass.v1.model.CallStartRequest
import co.valmera.app.utils.AppLogger
import co.valmera.app.utils.dpToPx
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {
     var hlsUrl: String? = null
     var agoraFlag: Int? = -1
     var sessionToken: String? = null
     var classId: Int = -1
     var isTutor = false
     var isHostPresent: Boolean = false
     var entityType: String? = null
     lateinit var mLiveSessionViewModel: LiveSessionViewModel
     var isHandraiseEnabled: Boolean = false
     var isRecording2 = false

     var binding: LiveSessionBinding? = null
     var createdPollData: CreatedPollData? = null

     var selectedIndex: Int = -1
     var isMicMuted: Boolean = false

     var paramList: ParamList = ParamList()

     /**
      * Copies the HMS join settings into the view model, then joins the room. Student view joins
      * only when isTutor is set; any other view always joins. The join-pending flag is cleared
      * only after the join call returns.
      */
     fun joinHmsSession(response: JoinHmsSessionResponseV3) {
       hlsUrl = response.data.hms.hlsUrl
       AppLogger.debug("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")

       // Shows the joining message to tutors and puts the entity name on the controls
       postDelayedIfAlive({
         if (isTutorMode()) {
           showStatusMessage(getString(R.string.joining_the_live_session))
           onEndSessionRequested()
         }
         binding?.controls?.entityNameText?.text = response.data.entityName
       }, 0)

       AppLogger.debug("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
       AppLogger.debug("@@LiveSessionActivity", "joinHMSSession: token received")
       mLiveSessionViewModel.setStreamKey(response.data.hms.streamKey)
       mLiveSessionViewModel.setToken(response.data.hms.token)
       mLiveSessionViewModel.setMeetingUrl(response.data.hms.meetingUrl ?: "")
       mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay)
       mLiveSessionViewModel.setWatermarkAnimation(if (response.data.liveWatermark.isTextAnimationEnabled) 1 else 0)
       mLiveSessionViewModel.setEntityName(response.data.entityName)
       entityType = response.data.entityType
       if (response.data.hms.screenMirroring) mLiveSessionViewModel.setScreenMirroring(1)
       mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
       mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)
       setDefaultParticipantCountForTutor()
       mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
       setTopTextVisible(response.data.hms.hideStudentCount)
       val hybridSession = response.data.hms.hybridSession
       mLiveSessionViewModel.setHybridSession(hybridSession)
       // A hybrid session forces zero lag and handraise off, whatever the response flags say.
       if (hybridSession) {
         mLiveSessionViewModel.setZeroLag(false)
         mLiveSessionViewModel.setAllowHandraise(false)
       } else {
         mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
         val allowHandraise = response.data.hms.allowHandraise
         mLiveSessionViewModel.setAllowHandraise(allowHandraise)
         // Handraise enabled and visible are set only when sessionToken is exactly "0". Any other
         // token leaves both view model values as they were.
         if (sessionToken == "0") {
           mLiveSessionViewModel.setHandraiseEnabled(allowHandraise)
           mLiveSessionViewModel.setHandraiseVisible(allowHandraise)
         }
       }
       if (mLiveSessionViewModel.isStudentView()) {
         if (isTutor) {
           joinRoom(response.data.hms.token)
         }
       } else {
         joinRoom(response.data.hms.token)
       }

       mLiveSessionViewModel.setJoinPending(false)
       updateLeaveButtonText()
       resetHandRaiseIcon()
     }

     /**
      * Reads poll state from the first peer whose role name equals "tutor", ignoring case. With no
      * such peer, or null or empty metadata, it returns with nothing changed.
      */
     fun setPollResultOnRejoin() {
         AppLogger.debug("@@LiveSessionActivity", "setPollResultOnReJoin: called")
         val peer = HmsManager.getHmsSdk()?.peers?.filter { it.hmsRole.name.equals("tutor", true) }?.getOrNull(0)
         AppLogger.debug("@@LiveSessionActivity", "Peer Name: ${peer?.name} || Peer Role: ${peer?.hmsRole?.name} || metaData: ${peer?.metadata}")
         val metaData = peer?.metadata
         if (metaData == null || metaData.isEmpty()) return
         val gson = Gson()
         // A parse failure is logged and swallowed. If loading results throws, the poll data
         // applied just before stays in place.
         try {
             val hmsMetaData = gson.fromJson(metaData, HMSMetaData::class.java)
             applyPollData(hmsMetaData.poll, false)
             // Stored results are loaded only while the host is not present.
             hmsMetaData.pollResults?.takeIf { !isHostPresent }?.let {
                 loadPollResults(it)
             }
         } catch (e: Exception) {
             AppLogger.error("@@LiveSessionActivity", "setPollResultOnReJoin: ERROR: ${e.message}")
         }
     }

     fun withdrawHandraise() {
         val metaData = getStudentMetaData()
         // An accepted hand maps to HR_REQ_ACC_WITHDRAW and a pending request to HR_REQ_WITHDRAW.
         // Any other or missing status leaves both the state and the pending flag untouched.
         val newHRState = when(metaData?.handraiseStatus) {
             HandRaiseState.HR_ACC.name -> HandRaiseState.HR_REQ_ACC_WITHDRAW
             HandRaiseState.HR_REQ.name -> HandRaiseState.HR_REQ_WITHDRAW
             else -> null
         }

         newHRState?.let {
             mLiveSessionViewModel.setHandRaiseState(it)
             mLiveSessionViewModel.setHandRaisePending(false)
         }
     }

     fun callStartSession() {
       AppLogger.debug("@@LiveSessionActivity", "callStartSession: ")
       mLiveSessionViewModel.sessionResult.observe(this) { session -> onSessionSuccess(session) }
       // User type 1 sends a start request built from the entity name and classId. Every other
       // type calls startSession directly.
       if (getDataManager().getUserType() == 1) {
         mLiveSessionViewModel.setStartRequest(CallStartRequest(paramList.entityName, classId))
       } else {
         mLiveSessionViewModel.startSession(classId, sessionToken, agoraFlag)
       }
     }

     /**
      * Swaps the two video views' constraints for the requested orientation. Each `!!` on a view
      * id throws if the binding or that view is null.
      */
     fun handleOrientationChanges(isPortraitRequested: Boolean) {
       AppLogger.debug("@@LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
       if (isPortraitRequested) {
         requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
         binding?.chatLayout?.description1?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
         binding?.chatLayout?.description2?.setBackgroundResource(0)
          if(mLiveSessionViewModel.isStudentView()){
              binding?.chatLayout?.description2?.hide()
          }
         binding?.topBar?.hide()
         binding?.portraitVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.s = binding?.videoContainer?.id!!
           layoutParams.h = binding?.videoContainer?.id!!
           layoutParams.k = -1
           layoutParams.t = -1
           // In ConstraintLayout params, 0 means match constraint and -1 means match parent.
           layoutParams.height = 0
           layoutParams.width = -1
           layoutParams.V = 0.4f
           layoutParams.marginStart = 0
           layoutParams.marginEnd = 0
           layoutParams.topMargin = 0
           layoutParams.bottomMargin = 0
           // Reassigning layoutParams makes the view lay out again. Changing the fields alone
           // would not.
           this.layoutParams = layoutParams
         }
         binding?.chatLayout?.root?.visibility = View.VISIBLE
         binding?.landscapeVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.k = binding?.videoContainer?.id!!
           layoutParams.u = binding?.videoContainer?.id!!
           layoutParams.s = binding?.videoContainer?.id!!
           layoutParams.i = binding?.chatLayout?.root?.id!!
           layoutParams.h = -1
           layoutParams.height = 0
           layoutParams.width = -1
           this.layoutParams = layoutParams
         }
         setVideoRoundCorners(false)
         binding?.controls?.orientationIcon?.hide()
       } else {
         // The keyboard is hidden before the chat layout goes away in landscape.
         hideKeyboard()
         requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
         binding?.chatLayout?.root?.visibility = View.GONE
         // 13 dp in pixels, for example 26 px at a display density of 2.0.
         val layoutMargin = 13f.dpToPx(this).toInt()
         binding?.topBar?.show()
         binding?.portraitVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.s = binding?.videoContainer?.id!!
           layoutParams.h = binding?.videoContainer?.id!!
           layoutParams.k = binding?.videoContainer?.id!!
           layoutParams.t = binding?.bottomSpacer?.id!!
           layoutParams.height = -1
           layoutParams.width = 0
           layoutParams.marginStart = layoutMargin
           layoutParams.marginEnd = layoutMargin
           layoutParams.topMargin = layoutMargin
           layoutParams.bottomMargin = layoutMargin
           this.layoutParams = layoutParams
         }
         binding?.landscapeVideoView?.apply {
           val layoutParams = layoutParams as ConstraintLayout.LayoutParams
           layoutParams.k = binding?.videoContainer?.id!!
           layoutParams.u = binding?.videoContainer?.id!!
           layoutParams.s = -1
           layoutParams.i = -1
           layoutParams.h = binding?.videoContainer?.id!!
           layoutParams.height = 0
           layoutParams.U = 0.4f
           layoutParams.width = 0
           this.layoutParams = layoutParams
         }
         setVideoRoundCorners(true)
         binding?.controls?.orientationIcon?.show()
       }
       // Runs after both views' params are set, so it works with the new layout.
       adjustExoViewAspectRatio(0, 0)
       refreshVideoView()
     }

     fun handlePollOptionSelected(data: OptionData) {
         // Once poll time is over, only a toast is shown. Before then, a selection is silently
         // dropped if no poll data has been set.
         if(!mLiveSessionViewModel.isPollTimeOver()) {
             createdPollData?.let { submitPollAnswer(it, data) }
         } else {
             showToast(R.string.time_over_poll)
         }
     }

    fun setOrientationLocked(locked: Boolean) {
        isMicMuted = locked
    }

}

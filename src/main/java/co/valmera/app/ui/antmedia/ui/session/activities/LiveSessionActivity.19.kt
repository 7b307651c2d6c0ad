package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.main.core.data.remote.analytics.AnalyticsTracker
import app.main.core.databinding.LiveSessionBinding
import app.main.core.ui.common.extensions.ViewUtils
import app.main.core.ui.live.session.components.dialogs.StatsForNerdsDialog
import app.main.core.ui.live.session.components.fragments.LiveSessionMenuFactory
import app.main.core.ui.live.session.components.hms.HmsManager
import app.main.core.ui.live.session.components.managers.ChatCountManager
import co.valmera.app.ui.antmedia.ui.session.activities.BitratePopupMenu
import app.main.core.ui.live.session.components.viewmodel.LiveSessionViewModel
import app.main.core.ui.widgets.CustomPopupWindow
import app.main.core.utils.AppLogger
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import live.hms.video.sdk.HMSUpdateListener

/**
 * Hosts the live session screen and handles its clicks, player events and HMS room updates in one
 * class.
 */
class LiveSessionActivity : BaseActivity(),
    Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var binding: LiveSessionBinding? = null
    private lateinit var bitratePopupMenu: BitratePopupMenu
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var classId: Int = -1
    private var courseName = ""
    private var viewMode = 1
    private var selectedIndex = -1
    private var agoraFlag: Int? = -1
    private var entityType: String? = null
    private var description1View :TextView?=null

    private var isTutor: Boolean = false
    private var isVideoMuted = false
    private var isMuted = false
    private var isAudioMuted2 = false
    private var isPollActive = false
    private var isRecording2 = false
    private var sessionToken : String? = null
    private var statsPopup: CustomPopupWindow? = null
    private var bitrateIndex = -1


    /**
     * Each branch is picked by view id. A null view matches no branch and is ignored.
     */
    override fun onClick(view: View?) {

        AppLogger.d("@@LiveSessionActivity","onClick: ")

        when (view?.id) {
            R.id.tvLiveSessionChat,
            R.id.tvNewMessageCount -> {
                AppLogger.d("@@LiveSessionActivity","onClick: CHAT")
                AnalyticsTracker.logEvent("live_class_chat", hashMapOf<String, Any>("status" to true), this)
                showSideMenuFragment(eventsCollector)
                ChatCountManager.getInstance().markChatOpened()
            }

            R.id.ivPeople,
            R.id.tvPeople,
            R.id.tvTotalParticipantCount -> {
                if (isTutor) {
                    // The people panel opens only for a tutor, and only while the view model
                    // reports not connected. Otherwise the tap does nothing.
                    if (!mLiveSessionViewModel.isConnected()) {
                        AppLogger.d("@@LiveSessionActivity", "onClick: ROOM")
                        showSideMenuFragment(participantsViewModel)
                        binding?.flPanelContainer?.let { ViewUtils.show(it) }

                    }
                }
            }

            R.id.tvSettings -> {
                AppLogger.d("@@LiveSessionActivity","onClick: SETTINGS")
                AnalyticsTracker.logEvent("live_class_settings_click", hashMapOf(), this)

                // The arguments are positional. Chat is passed as disabled (the inverse of
                // isChatEnabled), and bitrateIndex stays -1 until it is assigned.
                showSideMenuFragment(
                    LiveSessionMenuFactory.newInstance(
                        mLiveSessionViewModel.getSettings().isMicOn(),
                        mLiveSessionViewModel.getSettings().isCameraOn(),
                        mLiveSessionViewModel.isHost(),
                        false,
                        !mLiveSessionViewModel.isChatEnabled(),
                        dataManager.isAdaptiveEnabled,
                        bitrateIndex,
                        mLiveSessionViewModel.isConnected()
                    )
                )
            }

            R.id.ivBackButton -> {
                AppLogger.d("@@LiveSessionActivity","onClick: BACK")
                onBackPressed()
            }

            // A tap on the local surface view is only logged.
            co.valmera.mcs.R.id.localGLSurfaceView -> {
                AppLogger.d("@@LiveSessionActivity","onClick: VIDEO (surface view)")
            }

            R.id.ivSpeaker -> {
                AppLogger.d("@@LiveSessionActivity","onClick: VOLUME")
                adjustVolume()
            }

            R.id.tvWifiQuality -> {
                AppLogger.d("@@LiveSessionActivity","onClick: WIFI_QUALITY")

            }

            co.valmera.mcs.R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                AppLogger.d("@@LiveSessionActivity","onClick: FIT-FULL SCREEN")
                // In portrait, the panel is hidden and any fragment in the container is removed,
                // and the message overlay shows only if a fragment was there. In landscape, the
                // side menu is disposed. Both paths then apply the fit-screen layout.
                if(isPortraitMode()) {
                    mLiveSessionViewModel.setPanelVisible(false)
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if(currentFragment!=null) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.remove(currentFragment)
                        transaction.commit()

                        binding?.flMessage?.let { ViewUtils.show(it) }
                    }
                } else {
                    disposeSideMenu()
                }
                setFitScreenView()
            }

            R.id.ivVideoQuality -> {
                AppLogger.d("@@LiveSessionActivity","onClick: QUALITY OPTIONS")
                // Measuring with UNSPECIFIED specs fills in measuredHeight before the popup is
                // shown, so the offset below can use it.
                bitratePopupMenu.popupWindow.contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                AppLogger.d("@@LiveSessionActivity","onClick: ${bitratePopupMenu.popupWindow.contentView.measuredHeight}")
                // The y offset of -(anchor height + content height) lifts the popup above the
                // icon. A 48px icon and 200px of content give -248. The id matched, so view is
                // non-null here.
                bitratePopupMenu.popupWindow.showAsDropDown(view, 0, -view!!.height - bitratePopupMenu.popupWindow.contentView.measuredHeight, Gravity.TOP)

            }

            R.id.ivVideoStatus -> {
                AppLogger.d("@@LiveSessionActivity","onClick: VIDEO STATUS")
                // Clicks are turned off while the track and icon change and turned back on at the
                // end of the branch.
                view?.isClickable = false
                if (mLiveSessionViewModel.isConnected()) {
                    if(!isVideoMuted) {
                        HmsManager.getSdk()?.localPeer?.videoTrack?.setMute(true)
                        binding?.contentLiveSessionOptionMenus?.ivVideoStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,R.drawable.ic_new_video_of,theme))
                        isVideoMuted = true

                    } else {
                        HmsManager.getSdk()?.localPeer?.videoTrack?.setMute(false)
                        binding?.contentLiveSessionOptionMenus?.ivVideoStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme))
                        binding?.layoutAudioOnlyAvatar?.root?.let { ViewUtils.show(it) }
                        isVideoMuted = false
                    }
                    // The status label is built from the video state, the inverse of isVideoMuted.
                    setStatusText(getStatusLabel(!isVideoMuted, true))
                    setAvatarVisible(isVideoMuted)

                    // This receives the on state, the inverse of isVideoMuted, the same way the
                    // mic branch passes !isMuted.
                    ChatCountManager.getInstance().setVideoMuted(!isVideoMuted)
                } else {
                    showMediaBlocked()
                }
                view?.isClickable = true
            }

            R.id.ivMuteStatus -> {
                AppLogger.d("@@LiveSessionActivity","onClick: MUTE STATUS")
                view?.isClickable = false
                if (mLiveSessionViewModel.isConnected()) {
                    if(!isMuted) {
                        HmsManager.getSdk()?.localPeer?.audioTrack?.setMute(true)
                        binding?.contentLiveSessionOptionMenus?.ivMuteStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,R.drawable.ic_new_mic_off,theme))
                        isMuted = true
                    } else {
                        binding?.contentLiveSessionOptionMenus?.ivMuteStatus?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,R.drawable.ic_new_mic,theme))
                        HmsManager.getSdk()?.localPeer?.audioTrack?.setMute(false)
                        isMuted = false
                    }
                    // The label is built from the video state here too, so a mic toggle redraws it
                    // with video unchanged.
                    setStatusText(getStatusLabel(!isVideoMuted, true))
                    ChatCountManager.getInstance().setMicMuted(!isMuted)
                } else {
                    // When not connected, the SDK track is left alone and toggleMicrophone handles
                    // the tap.
                    toggleMicrophone()
                }
                view?.isClickable = true
            }

            R.id.ivEndCall -> {
                AppLogger.d("@@LiveSessionActivity","onClick: END CALL")
                // The flag is set before endCall so it is already true when endCall runs.
                isAudioMuted2 = true
                endCall()
            }

            R.id.ivNewEndCall -> {
                AppLogger.d("@@LiveSessionActivity","onClick: END CALL")
                // Comparing with true treats a null end-call state as false, so the panel stays as
                // it is.
                if (mLiveSessionViewModel.getEndCallState().value == true) {
                    mLiveSessionViewModel.setPanelVisible(false)
                }
                isAudioMuted2 = true
                endCall()
            }

            R.id.ivRotateCamera -> {
                AppLogger.d("@@LiveSessionActivity","onClick: ROTATE CAM")
                view?.isClickable = false
                updateCameraOption(true)
                view?.isClickable = true
            }

            R.id.ivHandRaise -> {
                AppLogger.d("@@LiveSessionActivity","onClick: HR: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
                onClickBottomMenu(true)
            }

            R.id.tvLiveSessionCourse -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                // Only one portrait tab carries the underline background. Resource 0 clears the
                // other two.
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionCourse?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                hideKeyboard()
                ViewUtils.show(findViewById<TextView>(R.id.tvPollCount))
                // replace swaps out whatever fragment sits in the container, so only one tab's
                // fragment is shown at a time.
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, statsReporter).commit()
            }

            R.id.tvBuyCourse -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: Buy Course")
                showSideMenuFragment(statsReporter)
            }

            R.id.tvPolls -> {
                AppLogger.d("@@LiveSessionActivity","onClick: POLL")
                ViewUtils.show(findViewById<TextView>(R.id.tvPollCount))
                showSideMenuFragment(pollViewModel)
            }
            // Closing the portrait panel marks "ChatFragment" as active, so chat is the default
            // next time.
            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setPanelVisible(false)
                mLiveSessionViewModel.setActiveFragment("ChatFragment")
            }

            R.id.tvLiveSessionChatPolls -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatPolls?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionCourse?.setBackgroundResource(0)
                hideKeyboard()
                ViewUtils.show(findViewById<TextView>(R.id.tvPollCount))
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, pollViewModel).commit()
            }

            R.id.tvLiveSessionChatHeader -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionChatHeader?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.layoutLiveSessionPortraitMenu?.tvLiveSessionCourse?.setBackgroundResource(0)
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, eventsCollector).commit()
            }

            R.id.ivDots -> {
                AppLogger.d("@@LiveSessionActivity","onClick: OPTIONS POPUP")
                // The side menu is disposed before the options popup is built, so the two are
                // never open together.
                disposeSideMenu()
                prepareOptionsPopup()
                statsPopup = CustomPopupWindow(
                    R.layout.popup_layout_stats_for_nerds,
                    binding?.contentLiveSessionOptionMenus?.ivDots!!, object :
                    CustomPopupWindow.Listener {
                        override fun onItemSelected(itemId: Int) {
                            // Only the stats entry is handled. Stats are enabled before the dialog
                            // is shown, and other item ids are ignored.
                            if (itemId == R.id.tvStateNerds) {
                                enableStatsForNerds()
                                StatsForNerdsDialog.newInstance().show(supportFragmentManager, getString(R.string.stats_for_nerds))
                            }
                        }

                        override fun onDismiss() {}
                    })
                statsPopup?.setOffsets(100f, 50f)
            }


        }

    }

}

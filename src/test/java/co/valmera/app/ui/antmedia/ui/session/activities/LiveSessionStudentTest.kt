/*
 * Drives LiveSessionActivity as student 42 (Asha) of class 101. Through a second HMS SDK joined as
 * user 9 with the tutor role, the test does what the tutor's app does: it sends chat and control
 * messages, changes its metadata, changes the student's role, streams and leaves. Each test builds
 * the screen and both peers fresh in the Before method. It then checks the student's views, toasts
 * and logs, or what the tutor's SDK sees of the student's peer and messages. until moves the main
 * looper's clock forward, while waitUntil only runs what is already due.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.base.core.ui.live.session.common.chat.ChatCountManager
import co.valmera.app.R
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.LiveApi
import co.valmera.app.testing.backend
import co.valmera.app.ui.antmedia.ui.session.hms.HmsManager
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.waitUntil
import co.valmera.app.testing.settle
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSRoomService
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.error.HMSException
import android.os.Looper
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSRole
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.robolectric.android.controller.ActivityController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.android.exoplayer2.video.VideoSize
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.hms.HMSMetaData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.robolectric.shadows.ShadowLog

/** A student in class 101's room, with the test joining the same room as the tutor. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionStudentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every message the tutor's SDK receives, so tests can check what the student's app sent to
     * the room.
     */
    private val tutorHeard = mutableListOf<HMSMessage>()
    /**
     * Lazy, so it is built on first use in the Before method, after the services are reset.
     */
    private val tutor by lazy { HMSSDK.Builder(app).build() }
    private lateinit var activity: LiveSessionActivity
    /**
     * reopen replaces both, so helpers read activity and screen at call time instead of holding
     * them.
     */
    private lateinit var screen: ActivityController<LiveSessionActivity>

    /** The screen goes away after each test, so nothing of it acts in the next. */
    @After
    fun leaveTheScreen() {
        // Some tests destroy the screen themselves. settle then lets leftover main-thread work run
        // before the next test.
        if (!activity.isDestroyed) screen.destroy()
        settle(500)
    }

    @Before
    fun studentAndTutorInTheRoom() {
        backend()
        HMSRoomService.reset()
        // ChatCountManager is a process-wide singleton, so its chat state is set back here before
        // every test.
        ChatCountManager.getInstance().leaveChatPortrait()
        ChatCountManager.getInstance().chatDisabledFlag.set(false)
        app.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE).edit().putString("access_token", "token-42")
            .putInt("user_id", 42).putString("user_name", "Asha").putInt("user_type", 1).commit()
        // The blocked-apps list that the picture-in-picture test relies on.
        app.getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).edit().putString("packages", "[\"com.screen.recorder\"]").commit()
        screen = Robolectric.buildActivity(LiveSessionActivity::class.java,
            LiveSessionActivity.buildIntent(app, false, "101", false, "1", "preview", null, -1,
                "{\"sessionId\":101,\"entityIds\":[\"7\"],\"entityName\":\"Algebra\"}")).setup()
        activity = screen.get()
        val room = HMSRoomService.room("room-101")
        waitUntil { room.members.size == 1 }
        // The tutor's app joins under the user id with the tutor's metadata (initHmsSdk).
        val tutorMetadata = Gson().toJson(HMSMetaData(chatStatus = "CHAT_ENABLED", micStatus = "TUTOR_MIC_UNMUTED", videoStatus = "TUTOR_VIDEO_ENABLED"))
        // Joins as user 9 with a tutor-role token and records every message the tutor receives.
        tutor.join(HMSConfig("9", HMSRoomService.token("room-101", "tutor", "9"), tutorMetadata), object : HMSUpdateListener {
            override fun onMessageReceived(message: HMSMessage) { tutorHeard += message }
        })
        // Two members: the student from the screen and the tutor.
        waitUntil { room.members.size == 2 }
    }

    /**
     * The text is spliced into the JSON unescaped, so it must hold no quote or backslash.
     */
    private fun tutorSays(text: String) = tutorSends("{\"user\":{\"id\":9,\"name\":\"Tutor\"},\"message\":\"$text\"}", "CHAT")

    /** What the tutor's app does to its metadata (HmsManager.updateMetadata): one field changes. */
    private fun tutorMetadata(name: String, value: JsonElement) {
        val metadata = JsonParser.parseString(tutor.localPeer!!.metadata ?: "{}").asJsonObject
        metadata.add(name, value)
        tutor.changeMetadata(metadata.toString(), done)
    }

    /** The tutor's mic and camera buttons: the local track, then the status in the tutor's metadata. */
    private fun tutorMic(on: Boolean) {
        tutor.localPeer!!.audioTrack!!.setMute(!on)
        tutorMetadata("micStatus", JsonPrimitive(if (on) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"))
    }

    private fun tutorCamera(on: Boolean) {
        tutor.localPeer!!.videoTrack!!.setMute(!on)
        tutorMetadata("videoStatus", JsonPrimitive(if (on) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"))
    }

    /**
     * Options 0 and 1 show on the student's screen as A. Yes and B. No, so choosing B must send
     * optionId 1. The poll test idles 31 s after the start and then expects the poll to be over.
     */
    private val poll = CreatedPollData("p1", "101", 30, listOf(OptionData("0", "Yes"), OptionData("1", "No")))

    /** The tutor's poll start (HmsManager.startPoll): the poll into the tutor's metadata, then POLL_CREATED to the room. */
    private fun tutorStartsPoll() {
        tutorMetadata("poll", Gson().toJsonTree(poll))
        tutorSends(Gson().toJson(poll), "POLL_CREATED")
    }

    /** The open polls panel's option [label]. */
    private fun option(label: String) = (view<View>(R.id.fragmentContainer) as android.view.ViewGroup).let { c ->
        generateSequence(listOf<View>(c)) { it.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<TextView>().first { it.text.startsWith(label) } }

    /** A tap on a control, which has to show. */
    private fun tap(control: View) {
        // Asserting that the control shows keeps a test from clicking a hidden view, which
        // performClick would still accept. The failure message names the view's id.
        assertTrue("${activity.resources.getResourceEntryName(control.id)} shows", control.isShown)
        control.performClick()
    }

    private fun tap(id: Int) = tap(view<View>(id))

    private fun tutorSends(message: String, type: String) = tutor.sendBroadcastMessage(message, type, object : HMSMessageResultListener {
        override fun onSuccess(hmsMessage: HMSMessage) {}
        override fun onError(error: HMSException) = throw error
    })

    /**
     * Shared result listener for tutor actions; an error is rethrown so that a refused action
     * fails the test.
     */
    private val done = object : HMSActionResultListener {
        override fun onSuccess() {}
        override fun onError(error: HMSException) = throw error
    }

    /** Runs the main thread, its clock moving on, until [cond] holds. */
    private fun until(cond: () -> Boolean) = waitUntil(20000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond() }

    private fun toastShows(res: Int) = until { view<TextView>(R.id.toastText).text.toString() == app.getString(res) }

    /**
     * A line matches when it equals the text, or ends with it after a bracketed control name, as
     * screenLines writes clickable views.
     */
    private fun shows(vararg texts: String) = texts.all { t -> screenLines(activity).any { it == t || it.endsWith("] $t") } }

    /**
     * single throws when the tutor sees no peer, or more than one, with user id 42.
     */
    private fun studentSeenByTutor() = tutor.peers.single { it.customerUserID == "42" }

    /** The student closes the class and opens it again from the same launch intent. */
    private fun reopen() {
        screen.destroy()
        until { tutor.peers.none { it.customerUserID == "42" } }
        screen = Robolectric.buildActivity(LiveSessionActivity::class.java, activity.intent).setup()
        activity = screen.get()
        until { tutor.peers.any { it.customerUserID == "42" } }
    }

    /** A second student's app in the room (user 77), which sends its chat messages to the room. */
    private fun otherStudent(): (String) -> Unit {
        val other = HMSSDK.Builder(app).build()
        // Joins with the student role and no metadata. The returned function sends chat as Ravi,
        // with the same unescaped splicing as tutorSays.
        other.join(HMSConfig("77", HMSRoomService.token("room-101", "student", "77")), object : HMSUpdateListener {})
        until { tutor.peers.any { it.customerUserID == "77" } }
        return { text -> other.sendBroadcastMessage("{\"user\":{\"id\":77,\"name\":\"Ravi\"},\"message\":\"$text\"}", "CHAT", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {}
            override fun onError(error: HMSException) = throw error
        }) }
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    @Test
    fun chatBadgeCountsTheTutorsMessagesAndThePanelSendsToTheRoom() {
        val badge = view<TextView>(R.id.tvUnreadCount)
        tutorSays("Page 12, please")
        waitUntil { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text.toString())
        // Together with the first message that makes 100, which the badge shows as 99+.
        repeat(99) { tutorSays("m$it") }
        waitUntil { badge.text.toString() == "99+" }

        tap(R.id.tvLiveSessionChat)
        waitUntil { view<View>(R.id.fragmentContainer).visibility == View.VISIBLE && screenLines(activity).any { it.contains("Tutor: Page 12, please") } }
        val panel = view<View>(R.id.fragmentContainer) as android.view.ViewGroup
        // The same level-by-level walk as option, taking the first view of the given type in the
        // open panel.
        fun <T : View> inPanel(type: Class<T>): T = generateSequence(listOf<View>(panel)) { it.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance(type).first()
        inPanel(EditText::class.java).setText("Done!")
        inPanel(Button::class.java).performClick()
        waitUntil { tutorHeard.any { it.type == "CHAT" } }
        val sent = tutorHeard.single { it.type == "CHAT" }
        // The sent chat carries the text and the name stored as user_name in the Before method.
        assertTrue(sent.message, sent.message.contains("\"message\":\"Done!\"") && sent.message.contains("\"name\":\"Asha\""))
    }

    @Test
    fun theOpenChatShowsArrivingMessagesAndOnceClosedTheBadgeCountsAgainWithoutToasts() {
        val badge = view<TextView>(R.id.tvUnreadCount)
        tap(R.id.tvLiveSessionChat)
        until { screenLines(activity).any { it.startsWith("Chat") } }
        tutorSays("While open")
        until { screenLines(activity).any { it.contains("Tutor: While open") } }
        // Messages that arrive while the panel is open add nothing to the badge.
        assertEquals(View.GONE, badge.visibility)

        tap(R.id.tvLiveSessionChat)
        until { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null }
        tutorSays("After closing")
        until { badge.visibility == View.VISIBLE && badge.text.toString() == "1" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A second of clock later no toast has shown the message, so with the panel closed a
        // message is only counted.
        assertTrue(view<TextView>(R.id.toastText).text.toString() != "After closing")
    }

    @Test
    fun handRaiseIsSentAndTheTutorsAcceptRejectAndEndReachTheStudent() {
        tap(view<View>(R.id.controls).findViewById<View>(R.id.ivHandRaise))
        toastShows(R.string.hand_raise_request_has_been_submitted)
        until { studentSeenByTutor().metadata?.contains("\"HR_REQ\"") == true }

        // Moving the student to the studenthandraise role is the tutor's accept. The screen then
        // swaps the stream player for the live video view.
        tutor.changeRoleOfPeer(studentSeenByTutor(), HMSRole("studenthandraise"), true, done)
        toastShows(R.string.tutor_accepted_your_handraise)
        until { view<View>(R.id.playerView).visibility == View.GONE && view<View>(R.id.surfaceViewRenderer).visibility == View.VISIBLE }
        // speaking: the mic control shows and mutes and unmutes the student's audio in the room
        until { view<View>(R.id.ivMuteStatus).isShown }
        tap(R.id.ivMuteStatus)
        // Each tap on the mic control flips the mute state of the student's audio track as the
        // tutor sees it.
        until { studentSeenByTutor().audioTrack!!.isMute }
        tap(R.id.ivMuteStatus)
        until { !studentSeenByTutor().audioTrack!!.isMute }

        tutor.changeRoleOfPeer(studentSeenByTutor(), HMSRole("student"), true, done)
        until { view<View>(R.id.playerView).visibility == View.VISIBLE && !view<View>(R.id.ivMuteStatus).isShown }

        tap(view<View>(R.id.controls).findViewById<View>(R.id.ivHandRaise))
        until { studentSeenByTutor().metadata?.contains("\"HR_REQ\"") == true }
        // The tutor's refusal is a broadcast that names the student's user id.
        tutorSends("{\"userId\":\"42\"}", "HR_REQ_REJ")
        toastShows(R.string.handraise_denied)
    }

    @Test
    fun tutorsMicVideoAndDisconnectionShowOnTheStudentsScreenAndTheStatusLineAgreesWithTheToasts() {
        fun status() = view<View>(R.id.statusLayout).findViewById<TextView>(R.id.statusText).text.toString()
        tutorMic(false)
        toastShows(R.string.tutor_mic_is_muted)
        until { status() == app.getString(R.string.tutor_mic_is_muted) }
        tutorCamera(false)
        // With mic and camera both off, the student view shows and the status line names both.
        // Turning the camera back on returns the status to the mic alone.
        until { view<View>(R.id.neStudentView).visibility == View.VISIBLE && status() == app.getString(R.string.tutor_have_turned_off_their_mic_and_video) }
        tutorCamera(true)
        until { view<View>(R.id.neStudentView).visibility == View.GONE && status() == app.getString(R.string.tutor_mic_is_muted) }
        tutorMic(true)
        toastShows(R.string.tutor_mic_is_unmuted)
        until { status() == app.getString(R.string.tutor_mic_is_unmuted) }

        tutor.leave()
        // When the tutor leaves the room, the screen shows the tutor-ended network error.
        until { view<View>(R.id.layoutNetworkError).findViewById<TextView>(R.id.tvMessage).text.toString() == app.getString(R.string.network_issue_tutor_end_error) }
    }

    @Test
    fun aTutorsPollShowsItsOptionsTakesTheAnswerShowsResultsAndThenTimesOut() {
        tutorStartsPoll()
        until { view<View>(R.id.tvPollCount).visibility == View.VISIBLE }
        tap(R.id.tvPolls)
        until { shows("A. Yes", "B. No") }
        option("B.").performClick()
        until { tutorHeard.any { it.type == "POLL_SUBMITTED" } }
        // B is the second option, with id 1.
        assertTrue(tutorHeard.single { it.type == "POLL_SUBMITTED" }.message.contains("\"optionId\":\"1\""))

        // the tutor's app counts the answer into its metadata (HmsManager.addPollAnswer); the open panel shows it
        tutorMetadata("pollResults", Gson().toJsonTree(PollResultDataHMS("p1", listOf(PollResultData("0", 0f, 0), PollResultData("1", 100f, 1)))))
        // Results put in the tutor's metadata reach the open panel as percentages, with a mark
        // beside B.
        until { shows("A. Yes 0%", "B. No 100% ✓") }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        option("A.").performClick()
        // Once the poll's time has passed, an answer is refused with a toast.
        assertEquals(app.getString(R.string.time_over_poll), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aStudentRemovedFromTheRoomIsShownTheError() {
        // Ending the room removes both peers, and the student's screen shows the ended error with
        // the class id.
        tutor.endRoom("class over", true, done)
        until { view<View>(R.id.layoutNetworkError).findViewById<TextView>(R.id.tvMessage).text.toString() == app.getString(R.string.label_ended_live_error, "101") }
        assertTrue(HMSRoomService.room("room-101").members.isEmpty())
    }

    @Test
    fun aBlockedAppRunningPutsTheClassInPictureInPictureAndItsEndBringsItBack() {
        val processes = shadowOf(activity.getSystemService(android.app.ActivityManager::class.java))
        processes.setProcesses(listOf(android.app.ActivityManager.RunningAppProcessInfo().apply { processName = "com.screen.recorder" }))
        // The activity watches the running processes and enters picture-in-picture when one of
        // them is on the blocked list stored in the Before method.
        until { activity.isInPictureInPictureMode }
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration) // the system's part
        processes.setProcesses(emptyList())
        // Once the blocked app is gone, the activity brings itself back with a reorder-to-front
        // start.
        until { shadowOf(activity).peekNextStartedActivity()?.let { it.flags and android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 } == true }
    }

    @Test
    fun volumeKeepsAtLeastOneAndFitScreenClosesThePanelAndFramesTheVideo() {
        val volume = view<android.widget.SeekBar>(R.id.seekBar)
        tap(R.id.ivSpeaker)
        assertTrue(volume.isShown)
        volume.progress = 0
        // The volume bar holds at least 1, so setting it to 0 reads back as 1.
        assertEquals(1, volume.progress)

        tap(R.id.tvLiveSessionChat)
        until { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) != null }
        tap(R.id.tvAspectRatio)
        until { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null }
        val frame = view<View>(R.id.flVideoFrame).layoutParams as android.view.ViewGroup.MarginLayoutParams
        // The fit-screen control closes the panel and gives the video frame a 16 dp start margin
        // in pixels: 16 at density 1 and 32 at density 2, truncated by toInt.
        assertEquals((16 * app.resources.displayMetrics.density).toInt(), frame.marginStart)
    }

    @Test
    fun aStudentsMessageIsDroppedWhenTheTutorHasTurnedChatOff() {
        val otherSays = otherStudent()
        tutorMetadata("chatStatus", JsonPrimitive("CHAT_DISABLED"))
        // Waits until the student's app has applied the tutor's chat-off metadata before any
        // message is sent.
        until { ChatCountManager.getInstance().chatDisabledFlag.get() }
        otherSays("psst")
        tutorSays("Quiet please")
        until { ChatCountManager.getInstance().chatMessages.any { it.message == "Quiet please" } }
        // The other student's message went out before the tutor's, so once the tutor's is listed,
        // the dropped one has had its chance to arrive.
        assertTrue(ChatCountManager.getInstance().chatMessages.none { it.message == "psst" })
    }

    @Test
    fun aHandRaiseTheTutorHasDisabledIsRefused() {
        tutorMetadata("isHandraiseEnable", JsonPrimitive("HANDRAISE_DISABLED"))
        // The metadata change alone brings a toast; a later tap on raise hand brings a different
        // refusal toast.
        toastShows(R.string.tutor_has_disabled_handraise)
        tap(view<View>(R.id.controls).findViewById<View>(R.id.ivHandRaise))
        toastShows(R.string.tutor_has_disabled_the_handraise)
    }

    @Test
    fun aPollAnsweredAfterAReconnectReachesTheTutorAndALostNetworkShowsTheErrorUntilItReturns() {
        tutorStartsPoll()
        until { view<View>(R.id.tvPollCount).visibility == View.VISIBLE }
        // Reconnects the student's SDK while a poll is open; the answer given afterwards must
        // still reach the tutor.
        HmsManager.getHmsSdk()!!.reconnect()
        settle()
        tap(R.id.tvPolls)
        until { shows("A. Yes", "B. No") }
        option("B.").performClick()
        until { tutorHeard.any { it.type == "POLL_SUBMITTED" } }
        assertTrue(tutorHeard.single { it.type == "POLL_SUBMITTED" }.message.contains("\"optionId\":\"1\""))

        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork
        val online = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        // Takes the network away as the system would. The callbacks are copied first in case one
        // of them unregisters during the loop.
        shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(network!!) }
        until { view<View>(R.id.layoutNetworkError).findViewById<TextView>(R.id.tvMessage).text.toString() == app.getString(R.string.no_internet_error) }

        shadowOf(manager).setActiveNetworkInfo(online)
        shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(network!!) }
        // Restoring the network replaces the error with a connected toast.
        until { view<View>(R.id.layoutToast).findViewById<TextView>(R.id.tvMessage).text.toString() == app.getString(R.string.connected) }
    }

    @Test
    fun aClosedScreenLeavesTheRoomAndTakesNoEventsAndAReconnectDoesNotDoubleTheEvents() {
        val closed = activity
        reopen()
        // Counts how often the activity logged handling the tutor's mic-off event.
        fun handled() = ShadowLog.getLogsForTag("@@LiveSessionActivity").count { it.msg == "observeLiveEvents: OnTutorAudioDisabled" }

        ShadowLog.reset()
        tutorMic(false)
        toastShows(R.string.tutor_mic_is_muted)
        // Measured after the reopen, so it is the count for one live screen. The closed screen
        // must show no toast.
        val once = handled()
        assertTrue(closed.findViewById<TextView>(R.id.toastText).text.toString() != app.getString(R.string.tutor_mic_is_muted))

        tutorMic(true)
        toastShows(R.string.tutor_mic_is_unmuted)
        HmsManager.getHmsSdk()!!.reconnect()
        settle()
        ShadowLog.reset()
        tutorMic(false)
        toastShows(R.string.tutor_mic_is_muted)
        // After a reconnect, the same event must be handled the same number of times, not once
        // more per reconnect.
        assertEquals(once, handled())
    }

    @Test
    fun theSidePanelsOpenAndCloseAndTheDotsMenuShowsStatsForNerds() {
        tutor.startHLSStreaming(null, done)
        until { view<PlayerView>(R.id.playerView).player != null }
        fun panel() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.view?.takeIf { it.isShown } as TextView?
        tap(R.id.tvSettings)
        until { panel()?.text?.lines()?.containsAll(listOf("Settings", "mic: true")) == true }
        tap(R.id.tvLiveSessionCourse)
        until { panel()?.text.toString() == "Course" }
        tap(R.id.tvSettings)
        // From the course panel, a tap on Settings leaves no panel showing.
        until { panel() == null }
        tap(R.id.tvBuyCourse)
        // Buy course opens the same Course panel as the course tab.
        until { panel()?.text.toString() == "Course" }

        tap(R.id.ivDots)
        // The dots menu is a popup window; its stats item opens an alert titled stats for nerds.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tvStateNerds).performClick()
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.stats_for_nerds), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun theStreamsVideoSizeOffersItsQualityAndTheChoiceLimitsThePlayer() {
        tutor.startHLSStreaming(null, done)
        until { view<PlayerView>(R.id.playerView).player != null }
        val player = view<PlayerView>(R.id.playerView).player as ExoPlayer
        // The video renderer's part (Robolectric decodes no video): it reports the stream's size to the player.
        val impl = player.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(player)
        (impl.javaClass.getDeclaredField("componentListener").apply { isAccessible = true }.get(impl) as VideoRendererEventListener)
            .onVideoSizeChanged(VideoSize(1280, 720))
        until { view<View>(R.id.ivQuality).isShown }

        tap(R.id.ivQuality)
        val choice = (shadowOf(app).latestPopupWindow.contentView as android.view.ViewGroup).getChildAt(0) as TextView
        assertEquals("720p", choice.text.toString())
        choice.performClick()
        // Choosing 720p caps the track selector at a video height of 720.
        assertEquals(720, (player.trackSelector as DefaultTrackSelector).parameters.maxVideoHeight)
    }

    @Test
    fun aStudentWhoOpensTheClassAfterTheBroadcastStartedPlaysTheRoomsStream() {
        tutor.startHLSStreaming(null, done)
        reopen()
        val url = HMSRoomService.room("room-101").hls!!.variants!!.first().hlsStreamUrl
        // A screen opened after the broadcast started plays the room's stream URL as it is, and
        // drops the starting-soon text.
        until { (view<PlayerView>(R.id.playerView).player as ExoPlayer?)?.currentMediaItem?.localConfiguration?.uri?.toString() == url }
        until { !screenLines(activity).contains(app.getString(R.string.your_live_session_is_starting_soon)) }
    }

    @Test
    fun aSecondTapOnRaiseHandLowersTheHandBeforeAnAnswerAndWhileSpeaking() {
        val hand = view<View>(R.id.controls).findViewById<View>(R.id.ivHandRaise)
        tap(hand)
        until { studentSeenByTutor().metadata?.contains("\"HR_REQ\"") == true }
        tap(hand)
        // A second tap before an answer withdraws the request.
        until { studentSeenByTutor().metadata?.contains("\"HR_REQ_WITHDRAW\"") == true }

        tap(hand)
        until { studentSeenByTutor().metadata?.contains("\"HR_REQ\"") == true }
        tutor.changeRoleOfPeer(studentSeenByTutor(), HMSRole("studenthandraise"), true, done)
        until { view<View>(R.id.ivMuteStatus).isShown }
        tap(hand)
        // While the student is speaking, the second tap sends the accepted-withdraw state instead.
        until { studentSeenByTutor().metadata?.contains("\"HR_REQ_ACC_WITHDRAW\"") == true }
        // the tutor's app moves a speaker who withdrew back to the student role (onPeerUpdate)
        tutor.changeRoleOfPeer(studentSeenByTutor(), HMSRole("student"), true, done)
        until { view<View>(R.id.playerView).visibility == View.VISIBLE && !view<View>(R.id.ivMuteStatus).isShown }
    }

    @Test
    fun aReconnectShowsNoPollBadgeAndAClosedScreenLeavesTheRoomAfterAReconnectAndAPoll() {
        HmsManager.getHmsSdk()!!.reconnect()
        settle()
        // A reconnect with no poll open must not show the poll badge.
        assertEquals(View.GONE, view<View>(R.id.tvPollCount).visibility)
        tutorStartsPoll()
        until { view<View>(R.id.tvPollCount).visibility == View.VISIBLE }
        HmsManager.getHmsSdk()!!.reconnect()
        settle()
        // After a second reconnect the clock runs past the poll's time, and destroying the screen
        // must still take the student out of the room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        screen.destroy()
        until { tutor.peers.none { it.customerUserID == "42" } }
    }

    @Test
    fun withPrivateChatChosenAtThePreviewAStudentSeesTheTutorAndItselfButNoOtherStudent() {
        val otherSays = otherStudent()
        otherSays("Hello all")
        until { ChatCountManager.getInstance().chatMessages.any { it.message == "Hello all" } }

        // the tutor's preview with the private-chat switch on (SessionPreviewViewModel.setTutorPrivateChat)
        assertTrue(ApiClient.create(app, LiveApi::class.java).setPrivateChat(101, mapOf("userId" to "9", "privateChatStatus" to "TUTOR_ONLY")).execute().isSuccessful)
        reopen()
        tap(R.id.tvLiveSessionChat)
        until { screenLines(activity).any { it.startsWith("Chat") } }
        otherSays("psst")
        tutorSays("Tutor here")
        val panel = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.view as android.view.ViewGroup
        (panel.getChildAt(1) as EditText).setText("Mine")
        panel.getChildAt(2).also { assertTrue(it.isShown) }.performClick()
        until { screenLines(activity).any { it.contains("Tutor: Tutor here") } && screenLines(activity).any { it.contains("Asha: Mine") } }
        settle()
        // settle gives the other student's message time to arrive before checking that it never
        // shows.
        assertTrue(screenLines(activity).none { it.contains("psst") })
    }

    @Test
    fun theChatBarShowsNoDeadControlsAndThePortraitTabsShowOnlyWithAnOpenPanel() {
        val tabs = listOf(R.id.tvLiveSessionChatHeader, R.id.tvLiveSessionChatPolls, R.id.tvLiveSessionCourse)
        assertTrue(tabs.none { view<View>(it).isShown })
        tap(R.id.tvLiveSessionChat)
        until { view<View>(R.id.chatLayout).isShown }
        // With the chat open, none of these controls shows in the bar.
        assertTrue(listOf(R.id.ivCloseChat, R.id.tvChatTab, R.id.tvQuestionsTab, R.id.tvSendMessage).none { view<View>(it).isShown })
        tap(R.id.tvLiveSessionChatPolls)
        until { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is core.app.shared.ui.live.session.hms.components.PollViewModel && shows("Polls") }
        tap(R.id.tvLiveSessionChat)
        // Closing the panel hides the tabs again.
        until { tabs.none { view<View>(it).isShown } }
    }
}

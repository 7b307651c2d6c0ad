/*
 * Drives the live-session screen as the logged-in tutor of class 101 under Robolectric, and checks
 * both what the screen shows and what other peers in the "room-101" room see. Each test resets the
 * backend and the HMSRoomService rooms, writes the tutor's login into shared preferences, grants
 * the permissions and builds the activity. Helpers then join extra SDK peers as students and tap
 * the screen's controls. They poll with until, which moves the main looper's clock forward in
 * steps so that timers and posted work run. Every controller that is built goes into screens, so
 * the @After hook can destroy those still alive.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.content.Context
import android.os.Looper
import backend.LiveApi
import co.valmera.app.R
import co.valmera.app.data.remote.ApiClient
import app.base.core.ui.live.session.common.chat.ChatCountManager
import co.valmera.app.testing.backend
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.settle
import co.valmera.app.testing.waitUntil
import live.hms.video.sdk.HMSRoomService
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSRemovedFromRoom
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSMessage
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import co.valmera.app.ui.common.views.dialogs.DialogListener
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import app.shared.core.ui.common.views.dialogs.ConfirmDialogFragment
import co.valmera.app.ValmeraApplication
import core.app.main.util.events.LiveClassEndEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The tutor (user 9) of class 101 opening the live session. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTutorTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: LiveSessionActivity

    /**
     * The login and the permissions must be in place before open(), because setup() runs the
     * activity's whole create-to-resume lifecycle in one call.
     */
    @Before
    fun tutorOpensTheClass() {
        backend()
        HMSRoomService.reset()
        // commit() writes synchronously, so the activity built next reads user 9 and token-9
        // rather than an older value.
        app.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE).edit().putString("access_token", "token-9")
            .putInt("user_id", 9).putString("user_name", "Ravi").putInt("user_type", 3).commit()
        // With every permission granted up front, the screen goes straight on to join. The refusal
        // test revokes the same array to reach the request flow.
        shadowOf(app).grantPermissions(*permissions)
        activity = open()
    }

    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Holds each controller open() builds, including the refusal loop's screens and the
     * private-chat test's reopened one, so cleanup reaches all of them.
     */
    private val screens = mutableListOf<ActivityController<LiveSessionActivity>>()

    /**
     * The last buildIntent argument is the session JSON naming session 101 and entity "7". setup()
     * creates, starts and resumes the activity before the controller is recorded.
     */
    private fun open() = Robolectric.buildActivity(LiveSessionActivity::class.java,
        LiveSessionActivity.buildIntent(app, false, "101", false, "1", "preview", null, -1,
            "{\"sessionId\":101,\"entityIds\":[\"7\"],\"entityName\":\"Algebra\"}")).setup().also { screens += it }.get()

    /** A screen left open would go on taking the room's events in later tests; what its leaving posts runs before the next test. */
    @After
    fun closeTheScreens() {
        // Controllers a test already destroyed are skipped, so onDestroy is not driven twice.
        screens.filterNot { it.get().isDestroyed }.forEach { it.destroy() }
        settle(500)
    }

    /**
     * The view type is inferred at each call site. The result is null when the id is not in the
     * activity's layout.
     */
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    /** Taps a control of the screen, which must show and be enabled. */
    private fun tap(id: Int) = view<View>(id).also { assertTrue(it.isShown && it.isEnabled) }.performClick()

    /**
     * Reads the screen's own toastText view, not a system Toast, and compares its whole text each
     * round.
     */
    private fun toastShows(text: String) = until { view<android.widget.TextView>(R.id.toastText).text.toString() == text }

    /**
     * Waits for exactly one member, the tutor, so that later member counts start from 1.
     */
    private fun joinedRoom() = HMSRoomService.room("room-101").also { room -> until { room.members.size == 1 } }

    /** A student peer joining the room under its user id, as the student's app does; what the room sends it goes into [heard]. */
    private fun student(id: String, heard: MutableList<HMSMessage> = mutableListOf()) =
        HMSSDK.Builder(app).build().also {
            // The user id serves as both the peer name and the token's user id, and the token is
            // minted for the "student" role. Only onMessageReceived is overridden.
            it.join(HMSConfig(id, HMSRoomService.token("room-101", "student", id)), object : HMSUpdateListener {
                override fun onMessageReceived(message: HMSMessage) { heard += message }
            })
        }

    /** Waits for [cond], letting [stepMs] of the screen's time pass each round (a second a round where the session clock must run on). */
    private fun until(stepMs: Long = 100, cond: () -> Boolean) = waitUntil(20000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); cond() }

    @Test
    fun theTutorJoinsWithTutorMetadataAndStartsTheBroadcast() {
        val room = HMSRoomService.room("room-101")
        until { room.members.size == 1 }
        // The single member's localPeer is the tutor's own peer as the room holds it.
        val me = room.members.single().localPeer!!
        // The metadata is passed as the assertion message, so a failure prints what was actually
        // sent.
        assertTrue(me.metadata, me.metadata!!.contains("\"micStatus\":\"TUTOR_MIC_UNMUTED\"") && me.metadata!!.contains("\"chatStatus\""))
        assertEquals("tutor", me.hmsRole.name)
        until { room.hls?.running == true }
        until { activity.findViewById<android.widget.TextView>(R.id.toastText)?.text?.toString() == app.getString(R.string.your_live_session_is_starting_soon) }
        until { LiveApi.sessions[101]!!.started }
        // single() fails if no dialog, or more than one, shows that message.
        val status = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()
            .single { shadowOf(it).message == app.getString(R.string.interact_with_your_students_live_in_the_chat) }
        // No button is pressed, so the dialog must close by itself as screen time advances.
        until { !status.isShowing }
    }

    @Test
    fun theQuitDialogEndsTheClassOnTheBackendAndInTheRoomPostsTheEndAndCloses() {
        val room = HMSRoomService.room("room-101")
        until { room.members.size == 1 }
        var removed = false
        // A separate student peer records onRemovedFromRoom. This proves the tutor ended the room
        // for everyone rather than only leaving it.
        HMSSDK.Builder(app).build().join(HMSConfig("42", HMSRoomService.token("room-101", "student", "42")), object : HMSUpdateListener {
            override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) { removed = true }
        })
        until { room.members.size == 2 }
        // Subscribing before the tap means any event posted during the end flow is recorded.
        val events = mutableListOf<Any>()
        (app as ValmeraApplication).rxBus.toObservable().subscribe { events += it }

        tap(R.id.ivEndCall)
        // The confirm dialog is a fragment shown asynchronously, so it is polled until its dialog
        // is showing.
        until { activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().firstOrNull()?.dialog?.isShowing == true }
        val confirm = activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().single().dialog as android.app.AlertDialog
        assertEquals(app.getString(R.string.student_will_not_be_able_to_join_again), shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The four waits follow the end flow in order: the screen finishes, the backend marks the
        // session ended, the bus carries LiveClassEndEvent, and the student is removed from an
        // emptied room.
        until { activity.isFinishing }
        until { LiveApi.sessions[101]!!.ended }
        until { events.any { it is LiveClassEndEvent } }
        until { removed && room.members.isEmpty() }
    }

    @Test
    fun refusedPermissionsCloseWithTheRequiredOrTheSettingsMessage() {
        shadowOf(app).denyPermissions(*permissions)
        // There are two rounds. When rationale may still be shown, the screen must toast
        // required_permission; when it may not, it must point to settings.
        for ((rationale, message) in listOf(true to R.string.required_permission, false to R.string.enable_permissions_from_settings)) {
            permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
            // Each refused screen goes through open(), so it joins screens and is cleaned up.
            val refused = open()
            val asked = shadowOf(refused).lastRequestedPermission
            assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
            // Every result is -1, which is PackageManager.PERMISSION_DENIED.
            refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
            // This reads a system Toast through ShadowToast, unlike toastShows.
            until { ShadowToast.getTextOfLatestToast() == app.getString(message) }
            assertTrue(refused.isFinishing)
        }
    }

    @Test
    fun micVideoAndRotateButtonsMuteTheLocalTracksSwapTheirIconsAndTellTheStudents() {
        val room = joinedRoom()
        val me = room.members.single().localPeer!!
        // The tutor must be in the started session, with a running clock, before a student joins.
        until { view<View>(R.id.ivMuteStatus).isShown && sessionClockRuns() }
        val asha = student("42")
        until { room.members.size == 2 }
        // createdFromResId names the drawable resource the ImageView currently holds.
        fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
        // Reads the tutor's metadata from the student's list of peers, so each check proves the
        // change reached the room.
        fun tutorSeenByStudent() = asha.peers.single { it.hmsRole.name == "tutor" }.metadata!!
        fun statusLine() = view<View>(R.id.statusLayout).findViewById<android.widget.TextView>(R.id.statusText).text.toString()
        tap(R.id.ivMuteStatus)
        until { me.audioTrack!!.isMute && icon(R.id.ivMuteStatus) == R.drawable.ic_new_mic_off && tutorSeenByStudent().contains("\"micStatus\":\"TUTOR_MIC_MUTED\"") }
        // The status line is read once, after two fixed seconds of screen time, rather than
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Camera on · Mic off", statusLine())
        tap(R.id.ivMuteStatus)
        until { !me.audioTrack!!.isMute && icon(R.id.ivMuteStatus) == R.drawable.ic_new_mic && tutorSeenByStudent().contains("\"micStatus\":\"TUTOR_MIC_UNMUTED\"") }
        tap(R.id.ivVideoStatus)
        // Turning the video off also shows layoutAvatar in place of the picture.
        until { me.videoTrack!!.isMute && icon(R.id.ivVideoStatus) == R.drawable.ic_new_video_of && view<View>(R.id.layoutAvatar).visibility == View.VISIBLE }
        until { tutorSeenByStudent().contains("\"videoStatus\":\"TUTOR_VIDEO_DISABLED\"") && statusLine() == "Camera off · Mic on" }
        tap(R.id.ivVideoStatus)
        until { !me.videoTrack!!.isMute && icon(R.id.ivVideoStatus) == R.drawable.ic_new_video && view<View>(R.id.layoutAvatar).visibility != View.VISIBLE }
        until { tutorSeenByStudent().contains("\"videoStatus\":\"TUTOR_VIDEO_ENABLED\"") }
        // Once the video is turned back on, surfaceView must again be a sink of the tutor's video
        // track.
        assertTrue(me.videoTrack!!.videoSinks.contains(view<View>(R.id.surfaceView) as org.webrtc.VideoSink))
        tap(R.id.ivRotateCamera)
        // The camera starts facing front, so one rotate tap must switch it to BACK.
        until { me.videoTrack!!.settings.cameraFacing == HMSVideoTrackSettings.CameraFacing.BACK }
    }

    @Test
    fun aStudentsHandRaiseShowsTheNotificationAndThePanelsAcceptAndRejectReachThatStudent() {
        val room = joinedRoom()
        val heard = mutableListOf<HMSMessage>()
        val asha = student("42", heard)
        until { room.members.size == 2 }
        // Registers media info for the hand-raise sound's resource URI, so the shadow player can
        // prepare it when the screen plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.hand_raise_notication_sound}"), ShadowMediaPlayer.MediaInfo())
        // done rethrows any SDK error, so a failed metadata change fails the test.
        asha.changeMetadata("{\"handraiseStatus\":\"HR_REQ\"}", done)
        // The screen's text formats in the peer name, which is "42" here.
        toastShows(app.getString(R.string.has_sent_hand_raise).format("42"))
        until { view<View>(R.id.ivHandRaiseNotification).visibility == View.VISIBLE }

        tap(R.id.ivPeople)
        // Reject must send that student an HR_REQ_REJ message carrying userId 42. Accept then
        // moves its role to studenthandraise.
        panelButton("Reject").performClick()
        until { heard.any { it.type == "HR_REQ_REJ" && it.message.contains("\"userId\":\"42\"") } }
        panelButton("Accept").performClick()
        until { asha.localPeer!!.hmsRole.name == "studenthandraise" }
        // the speaker lowers the hand (the student's app withdraws it): back to the student role
        asha.changeMetadata("{\"handraiseStatus\":\"HR_REQ_ACC_WITHDRAW\"}", done)
        until { asha.localPeer!!.hmsRole.name == "student" }
    }

    @Test
    fun withPrivateChatFromThePreviewTheTutorStillReadsTheStudentsMessages() {
        // The screen built in @Before is destroyed, so only the reopened one is in the room. It
        // stays in screens, where cleanup skips it.
        screens.forEach { it.destroy() }
        settle(500)
        // the preview's private-chat switch (SessionPreviewViewModel.setTutorPrivateChat), then the tutor opens the class
        assertTrue(ApiClient.create(app, co.valmera.app.data.remote.LiveApi::class.java)
            .setPrivateChat(101, mapOf("userId" to "9", "privateChatStatus" to "TUTOR_ONLY")).execute().isSuccessful)
        activity = open()
        val room = joinedRoom()
        until { sessionClockRuns() }
        val asha = student("42")
        until { room.members.size == 2 }
        // A broadcast of type CHAT. onError rethrows, so a failed send fails the test.
        asha.sendBroadcastMessage("{\"user\":{\"id\":42,\"name\":\"Asha\"},\"message\":\"Only for you\"}", "CHAT", object : live.hms.video.sdk.HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {}
            override fun onError(error: HMSException) = throw error
        })
        // ChatCountManager is a singleton, so a message the tutor's screen took in appears in its
        // chatMessages.
        until { ChatCountManager.getInstance().chatMessages.any { it.message == "Only for you" } }
    }

    @Test
    fun theSettingsSwitchTurnsHandRaiseOffForTheStudents() {
        val room = joinedRoom()
        val asha = student("42")
        until { room.members.size == 2 }
        tap(R.id.tvSettings)
        var switch: android.widget.Switch? = null
        // The switch is found by position: the second child of fragmentContainer's first child. It
        // is reassigned each round until it shows as checked, that is, with hand raise on.
        until { switch = (view<android.view.ViewGroup>(R.id.fragmentContainer).getChildAt(0) as? android.view.ViewGroup)?.getChildAt(1) as? android.widget.Switch; switch?.isChecked == true }
        switch!!.performClick()
        until { asha.peers.single { it.hmsRole.name == "tutor" }.metadata!!.contains("\"isHandraiseEnable\":\"HANDRAISE_DISABLED\"") }
    }

    @Test
    fun joinsAndLeavesUpdateTheCountAndThePeoplePanelWithTheStudentsMic() {
        val room = joinedRoom()
        val count = view<View>(R.id.participantCountLayout).findViewById<android.widget.TextView>(R.id.tvParticipantCount)
        until { sessionClockRuns() }
        val asha = student("42")
        val ben = student("43")
        // The count reads "2" while the room holds 3 members, so it counts only the students, not
        // the tutor.
        until { room.members.size == 3 && count.text.toString() == "2" }
        tap(R.id.ivPeople)
        until { shows("42 (mic on)") && shows("43 (mic on)") }
        ben.leave()
        // After one student leaves, the count drops to "1" and that student's panel line goes.
        until { count.text.toString() == "1" && !shows("43 (mic on)") }
        // Muting the student's own audio track must change its panel line to mic off.
        asha.localPeer!!.audioTrack!!.setMute(true)
        until { shows("42 (mic off)") }
    }

    @Test
    fun aClassWithoutAttendeesWarnsFiveMinutesBeforeItsLimitAndOffersAnEndThatEndsTheClassForEveryone() {
        // A limit of 305,000 ms is five minutes plus five seconds, so the five-minute warning
        // falls about five seconds in. until(1000) steps one second at a time.
        LiveApi.sessions[101]!!.expectedDuration = 305_000
        val room = joinedRoom()
        // The dialog fragment is looked up by a tag equal to the no_attendees_warning string.
        fun noAttendees() = activity.supportFragmentManager.findFragmentByTag(app.getString(R.string.no_attendees_warning)) as ConfirmDialogFragment?
        until(1000) { noAttendees()?.dialog?.isShowing == true }
        until { shows(app.getString(R.string.live_class_end)) }
        val dialog = noAttendees()!!.dialog as android.app.AlertDialog
        // The end button is picked by its label from the positive and negative slots, without
        // assuming which slot holds it.
        val end = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map(dialog::getButton).single { it.text == app.getString(R.string.end_session) }
        assertTrue(end.isShown)
        end.performClick()
        until { LiveApi.sessions[101]!!.ended && room.members.isEmpty() && room.hls?.running != true && activity.isFinishing }
    }

    @Test
    fun aStudentInTheRoomKeepsTheNoAttendeesDialogAway() {
        val room = joinedRoom()
        until { sessionClockRuns() }
        student("42")
        until { room.members.size == 2 }
        // Zero-padded mm:ss strings compare in time order, so the wait ends once the clock passes
        // six seconds. No warning may have appeared by then.
        until(1000) { view<View>(R.id.controls).findViewById<android.widget.TextView>(R.id.statusText).text.toString() >= "00:06" }
        assertTrue(activity.supportFragmentManager.findFragmentByTag(app.getString(R.string.no_attendees_warning)) == null)
    }

    @Test
    fun aClassAtItsLimitShowsTheTimeExceededDialogAndEndsForEveryone() {
        // A 10,000 ms limit: with one student in the room, the time-exceeded flow comes rather
        // than the no-attendees one.
        LiveApi.sessions[101]!!.expectedDuration = 10_000
        val room = joinedRoom()
        until { sessionClockRuns() }
        student("42")
        until { room.members.size == 2 }
        // The time-exceeded dialog is recognised as any showing dialog that implements
        // DialogListener.
        until(1000) { ShadowDialog.getShownDialogs().any { it is DialogListener && it.isShowing } }
        // Six more seconds pass with no tap, and the class must end on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        until { activity.isFinishing && LiveApi.sessions[101]!!.ended && room.members.isEmpty() && room.hls?.running != true }
    }

    /** The session clock runs once the tutor is in the started session. */
    private fun sessionClockRuns() = view<View>(R.id.controls).findViewById<android.widget.TextView>(R.id.statusText).text.matches(Regex("\\d\\d:\\d\\d"))

    /**
     * Matches whole lines from screenLines exactly, not substrings.
     */
    private fun shows(text: String) = screenLines(activity).any { it == text }

    /**
     * Waits until a button with exactly this text exists anywhere under fragmentContainer, then
     * returns the shallowest such button.
     */
    private fun panelButton(text: String): Button {
        until { view<View>(R.id.fragmentContainer).findViewsWithType<Button>().any { it.text == text } }
        return view<View>(R.id.fragmentContainer).findViewsWithType<Button>().first { it.text == text }
    }

    @Test
    fun theTutorsChatMessageReachesTheRoom() {
        val room = joinedRoom()
        val heard = mutableListOf<HMSMessage>()
        student("42", heard)
        until { room.members.size == 2 }
        tap(R.id.tvLiveSessionChat)
        val panel = view<android.view.ViewGroup>(R.id.fragmentContainer)
        // The chat panel must be visible and inflated before its fields are searched.
        until { panel.visibility == View.VISIBLE && panel.childCount > 0 }
        panel.findViewsWithType<EditText>().first().setText("Open page 12")
        panel.findViewsWithType<Button>().first().performClick()
        until { heard.any { it.type == "CHAT" } }
        // single() also asserts that the student heard exactly one message, the chat, carrying the
        // tutor's name from the login.
        assertTrue(heard.single().message, heard.single().message.contains("\"message\":\"Open page 12\"") && heard.single().message.contains("\"name\":\"Ravi\""))
    }

    @Test
    fun theTutorsPollReachesTheRoomAndTheAnswersComeBackAsResultsInTheMetadata() {
        val room = joinedRoom()
        val heard = mutableListOf<HMSMessage>()
        val asha = student("42", heard)
        until { room.members.size == 2 }
        tap(R.id.tvPolls)
        val panel = view<android.view.ViewGroup>(R.id.fragmentContainer)
        until { panel.findViewsWithType<EditText>().isNotEmpty() }
        // The single option field takes comma-separated text. "Yes, No" must become the options
        // "Yes" and "No", trimmed.
        panel.findViewsWithType<EditText>().single().setText("Yes, No")
        panelButton("Start poll").performClick()
        until { heard.any { it.type == "POLL_CREATED" } }
        val poll = com.google.gson.Gson().fromJson(heard.single().message, co.valmera.app.data.model.antmedia.CreatedPollData::class.java)
        assertEquals(listOf("Yes", "No"), poll.optionList!!.map { it.text })
        // the running poll stands in the tutor's metadata, where a reconnecting student reads it back
        assertTrue(asha.peers.single { it.hmsRole.name == "tutor" }.metadata!!.contains("\"poll\":{\"pollId\":\"${poll.pollId}\""))
        // The student answers optionId "1", the second option.
        asha.sendBroadcastMessage("{\"pollId\":\"${poll.pollId}\",\"sessionId\":\"101\",\"userId\":\"42\",\"optionId\":\"1\"}", "POLL_SUBMITTED", object : live.hms.video.sdk.HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {}
            override fun onError(error: HMSException) = throw error
        })
        // With one answer on index 1, that option holds 1 selection and 100.0 percent, and index 0
        // holds 0 and 0.0.
        until { asha.peers.single { it.hmsRole.name == "tutor" }.metadata!!.contains("\"pollResults\":{\"pollId\":\"${poll.pollId}\",\"options\":[{\"index\":\"0\",\"percent\":0.0,\"selection\":0},{\"index\":\"1\",\"percent\":100.0,\"selection\":1}]}") }
    }

    /**
     * Walks the tree one level at a time. Each step maps a level to all children of its
     * ViewGroups, and ifEmpty ends the walk at an empty level. The list holds the receiver and all
     * its descendants, shallowest first.
     */
    private inline fun <reified T : View> View.findViewsWithType(): List<T> =
        generateSequence(listOf(this)) { it.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<T>().toList()

    /**
     * Shared by the changeMetadata calls. onError rethrows, so a failed SDK action surfaces as an
     * exception.
     */
    private val done = object : HMSActionResultListener {
        override fun onSuccess() {}
        override fun onError(error: HMSException) = throw error
    }
}

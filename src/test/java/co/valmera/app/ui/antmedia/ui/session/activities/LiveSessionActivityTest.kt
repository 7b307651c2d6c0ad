/*
 * Runs LiveSessionActivity as signed-in student 42 of class 101 against the backend from backend()
 * and HMSRoomService. The tests follow the room's member list and the backend's session record to
 * check joining, playing the tutor's stream, leaving by back or by confirming, and refusing a
 * class that has ended. Each test starts from reset services and stored credentials, and the
 * screen it opened is destroyed afterwards.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.shared.core.ui.common.views.dialogs.ConfirmDialogFragment
import backend.LiveApi
import co.valmera.app.R
import co.valmera.app.testing.backend
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.waitUntil
import com.google.android.exoplayer2.ui.PlayerView
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSRoomService
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun student() {
        backend()
        HMSRoomService.reset()
        // Stores the signed-in student: token, user id 42 and user type 1. commit writes them
        // before the screen reads them.
        app.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE).edit().putString("access_token", "token-42").putInt("user_id", 42).putInt("user_type", 1).commit()
    }

    /**
     * Kept so that the After method can destroy whichever screen launch built.
     */
    private var screen: org.robolectric.android.controller.ActivityController<LiveSessionActivity>? = null

    /** The screen goes away after each test, so nothing of it acts in the next. */
    @org.junit.After
    fun closeTheScreen() {
        screen?.destroy()
    }

    /** The intent the session preview builds for a student of class 101. */
    private fun launch() = Robolectric.buildActivity(
        LiveSessionActivity::class.java,
        LiveSessionActivity.buildIntent(app, false, "101", false, "1", "preview", null, -1,
            "{\"sessionId\":101,\"entityIds\":[\"7\"],\"entityName\":\"Algebra\"}")
    ).setup().also { screen = it }

    @Test
    fun studentJoinsWaitsThenPlaysTheTutorsStreamAndBackLeaves() {
        val controller = launch()
        val activity = controller.get()
        val room = HMSRoomService.room("room-101")
        waitUntil { room.members.size == 1 }
        // Joining also registers the student with the backend's session 101.
        assertEquals(setOf("42"), LiveApi.sessions[101]!!.students)
        assertTrue(screenLines(activity).contains(app.getString(R.string.your_live_session_is_starting_soon)))

        // The tutor joins the same room from elsewhere and starts the broadcast.
        val tutor = HMSSDK.Builder(app).build()
        // A second SDK instance acts as the tutor. It joins with a tutor-role token and metadata
        // that leaves chat, mic and video on.
        tutor.join(HMSConfig("9", HMSRoomService.token("room-101", "tutor", "9"), "{\"chatStatus\":\"CHAT_ENABLED\",\"micStatus\":\"TUTOR_MIC_UNMUTED\",\"videoStatus\":\"TUTOR_VIDEO_ENABLED\",\"platform\":\"android\",\"pcSession\":false}"), object : HMSUpdateListener {})
        waitUntil { room.members.size == 2 }
        tutor.startHLSStreaming(HMSHLSConfig(listOf(HMSHLSMeetingURLVariant("https://meet/room-101"))), object : HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: HMSException) = throw error
        })
        val stream = room.hls!!.variants!!.single().hlsStreamUrl!!
        val player = activity.findViewById<PlayerView>(R.id.playerView)
        waitUntil { player.player?.currentMediaItem != null }
        val played = player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        // The player gets the room's stream URL with a sig query added; the played URL serves as
        // the failure message.
        assertTrue(played, played.startsWith("$stream?sig="))

        activity.onBackPressed()
        waitUntil { activity.isFinishing }
        // Leaving drops the student, so only the tutor remains.
        waitUntil { room.members.size == 1 }
    }

    @Test
    fun leaveAfterConfirmingLeavesTheRoomAndTheSessionAndCloses() {
        val activity = launch().get()
        val room = HMSRoomService.room("room-101")
        waitUntil { room.members.size == 1 }
        activity.findViewById<View>(R.id.ivEndCall).performClick()
        // The confirm dialog is looked up among the fragments on each call, since it appears only
        // after the click is handled.
        fun confirm() = activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().firstOrNull()?.dialog as android.app.AlertDialog?
        waitUntil { confirm()?.isShowing == true }
        confirm()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the screen closes 500 ms after the backend's answer
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); activity.isFinishing }
        assertTrue(room.members.isEmpty())
        assertTrue(LiveApi.sessions[101]!!.students.isEmpty())
        // Leaving takes the student off the session without ending it.
        assertEquals(false, LiveApi.sessions[101]!!.ended)
    }

    @Test
    fun aClassThatEndedIsNotJoinedAndTheBackendsReasonIsShown() {
        // The session is marked ended before launch, so the screen must show the backend's reason
        // and join neither the room nor the session.
        LiveApi.sessions[101]!!.ended = true
        launch()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("the live session has ended", message)
        assertTrue(HMSRoomService.room("room-101").members.isEmpty())
        assertTrue(LiveApi.sessions[101]!!.students.isEmpty())
    }
}

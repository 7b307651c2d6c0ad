package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.content.Context
import android.os.Looper
import backend.LiveApi
import co.valmera.app.R
import co.valmera.app.testing.backend
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.waitUntil
import live.hms.video.sdk.HMSRoomService
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSRemovedFromRoom
import android.content.DialogInterface
import android.view.View
import app.shared.core.ui.common.views.dialogs.ConfirmDialogFragment
import co.valmera.app.ValmeraApplication
import core.app.main.util.events.LiveClassEndEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The tutor (user 9) of class 101 opening the live session. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTutorTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: LiveSessionActivity

    @Before
    fun tutorOpensTheClass() {
        backend()
        HMSRoomService.reset()
        app.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE).edit().putString("access_token", "token-9")
            .putInt("user_id", 9).putString("user_name", "Ravi").putInt("user_role", 3).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT)
        activity = Robolectric.buildActivity(LiveSessionActivity::class.java,
            LiveSessionActivity.buildIntent(app, false, "101", false, "1", "preview", null, -1,
                "{\"sessionId\":101,\"entityIds\":[\"7\"],\"entityName\":\"Algebra\"}")).setup().get()
    }

    private fun until(cond: () -> Boolean) = waitUntil(10000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond() }

    @Test
    fun theTutorJoinsWithTutorMetadataAndStartsTheBroadcast() {
        val room = HMSRoomService.room("room-101")
        until { room.members.size == 1 }
        val me = room.members.single().localPeer!!
        assertTrue(me.metadata, me.metadata!!.contains("\"micStatus\":\"TUTOR_MIC_UNMUTED\"") && me.metadata!!.contains("\"chatStatus\""))
        assertEquals("tutor", me.hmsRole.name)
        until { room.hls?.running == true }
        until { activity.findViewById<android.widget.TextView>(R.id.toastText)?.text?.toString() == app.getString(R.string.your_live_session_is_starting_soon) }
        until { LiveApi.sessions[101]!!.started }
    }

    @Test
    fun theQuitDialogEndsTheClassOnTheBackendAndInTheRoomPostsTheEndAndCloses() {
        val room = HMSRoomService.room("room-101")
        until { room.members.size == 1 }
        var removed = false
        HMSSDK.Builder(app).build().join(HMSConfig("Asha", HMSRoomService.token("room-101", "student", "42")), object : HMSUpdateListener {
            override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) { removed = true }
        })
        until { room.members.size == 2 }
        val events = mutableListOf<Any>()
        (app as ValmeraApplication).rxBus.toObservable().subscribe { events += it }

        activity.findViewById<View>(R.id.ivEndCall).performClick()
        until { activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().firstOrNull()?.dialog?.isShowing == true }
        val confirm = activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().single().dialog as android.app.AlertDialog
        assertEquals(app.getString(R.string.student_will_not_be_able_to_join_again), shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { activity.isFinishing }
        assertTrue(LiveApi.sessions[101]!!.ended)
        assertTrue(events.any { it is LiveClassEndEvent })
        until { removed && room.members.isEmpty() }
    }
}

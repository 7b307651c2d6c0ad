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
}

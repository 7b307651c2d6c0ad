/*
 * Tests the preview screen a tutor sees before going live: permissions, camera and mic toggles,
 * the mic level bar, the private-chat switch, and the hand-off to LiveSessionActivity. Before each
 * test the tutor logs in against a fresh backend, and ShadowAudioRecord is fed a synthetic signal
 * so the level bar has something to measure; the source is cleared afterwards. open() grants the
 * two permissions unless told not to, then builds the intent for a session id and runs the
 * activity through setup(). Two tests go further: they build LiveSessionActivity from an intent
 * and check the tutor's state as the room or the student's screen sees it.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import co.valmera.app.R
import backend.LiveApi
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.testing.backend
import co.valmera.app.testing.logIn
import co.valmera.app.testing.screenLines
import co.valmera.app.testing.settle
import co.valmera.app.testing.waitUntil
import co.valmera.app.ui.antmedia.ui.session.views.StepProgressBar
import live.hms.video.sdk.HMSRoomService
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionPreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only these two are granted by open(). The test that opens the live screen grants the rest
     * itself.
     */
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    @Before
    fun tutor() {
        logIn(backend(), "9000000009")
        // The microphone hears a square wave of amplitude 10000: sqrt(10000)/10 lights dot 10.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 10 ms, so samples arrive at a pace instead of in a busy loop.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                // Writes 16-bit little-endian samples, low byte first. Stopping at sizeInBytes - 1
                // leaves an odd trailing byte unwritten.
                for (i in 0 until sizeInBytes - 1 step 2) {
                    // The sign flips every 100 bytes, which is every 50 samples.
                    val sample = if (i / 100 % 2 == 0) 10000 else -10000
                    audioData[offsetInBytes + i] = sample.toByte()
                    audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
    }

    @After
    fun quiet() = ShadowAudioRecord.clearSource()

    /**
     * The defaults cover the usual case: session 101, permissions granted, not a trial.
     */
    private fun open(session: Int = 101, granted: Boolean = true, trial: Boolean = false): SessionPreviewActivity {
        if (granted) shadowOf(app).grantPermissions(*permissions)
        // PARAM_LIST is added on top of createIntent. The start test checks it is passed on
        // unchanged.
        val intent = SessionPreviewActivity.createIntent(app, true, "$session", false, "1", "home", trial, -1, "Algebra live")
            .putExtra("PARAM_LIST", "{\"sessionId\":$session}")
        return Robolectric.buildActivity(SessionPreviewActivity::class.java, intent).setup().get()
    }

    private fun bar(activity: SessionPreviewActivity) = activity.findViewById<StepProgressBar>(R.id.spbVoiceStrength)
    private fun click(activity: SessionPreviewActivity, id: Int) = activity.findViewById<View>(id).performClick()
    private fun message(activity: SessionPreviewActivity) = activity.findViewById<TextView>(R.id.tvDisabledMessage)

    @Test
    fun grantedShowsTheFrontCameraAndTheMicLevel() {
        val activity = open()
        assertEquals("Algebra live", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The window must carry FLAG_SECURE.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(screenLines(activity).contains("front camera"))
        waitUntil { bar(activity).progressDot == 10 }
        // Selecting spinner position 0 must switch the preview to the back camera.
        activity.findViewById<Spinner>(R.id.spinnerCamera).setSelection(0)
        waitUntil { screenLines(activity).contains("back camera") }
    }

    @Test
    fun cameraToggleShowsThePlaceholderAndMessage() {
        val activity = open()
        click(activity, R.id.ivCamera)
        assertFalse(screenLines(activity).contains("front camera"))
        assertTrue(activity.findViewById<View>(R.id.includeTutorVideoDisabledLayout).isShown)
        assertEquals(app.getString(R.string.you_has_turned_off_their_video), message(activity).text.toString())
        // Each toggle records an analytics pair of event name and status, read as the latest
        // entry.
        assertEquals("live_class_preview_camera" to mapOf("status" to false), AnalyticsTracker.events.last())
        click(activity, R.id.ivCamera)
        assertTrue(screenLines(activity).contains("front camera"))
        assertFalse(activity.findViewById<View>(R.id.includeTutorVideoDisabledLayout).isShown)
    }

    @Test
    fun micToggleResetsTheLevelBar() {
        val activity = open()
        waitUntil { bar(activity).progressDot == 10 }
        click(activity, R.id.ivMic)
        settle(200)
        // With the mic off, the bar is reset to -1 rather than held at its last level.
        assertEquals(-1, bar(activity).progressDot)
        assertEquals("live_class_preview_mic" to mapOf("status" to false), AnalyticsTracker.events.last())
        click(activity, R.id.ivCamera)
        // With both the mic and the camera off, the combined message replaces the camera-only one.
        assertEquals(app.getString(R.string.you_have_turned_off_their_mic_and_video), message(activity).text.toString())
        click(activity, R.id.ivMic)
        waitUntil { bar(activity).progressDot == 10 }
    }

    @Test
    fun startOpensTheLiveSessionWithTheChoices() {
        val activity = open(trial = true)
        click(activity, R.id.ivMic)
        click(activity, R.id.btnStartSession)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LiveSessionActivity::class.java.name, started.component!!.className)
        assertEquals("101", started.getStringExtra("LIVE_SESSION_ID"))
        // Each boolean is read with the opposite default, so the extra must be present with the
        // expected value.
        assertTrue(started.getBooleanExtra("PARAM_IS_TUTOR", false))
        assertTrue(started.getBooleanExtra("PARAM_VIDEO_TYPE", false))
        assertFalse(started.getBooleanExtra("PARAM_MIC_TYPE", true))
        assertEquals(0, started.extras!!.get("PARAM_CAMERA_TYPE"))
        assertEquals("{\"sessionId\":101}", started.getStringExtra("PARAM_LIST"))
        assertEquals(true, started.extras!!.get("PARAM_IS_TRIAL_CLASS"))
        assertEquals(false, started.extras!!.get("PARAM_PC_SESSION"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theMicAndCameraChosenAreTheTutorsStateWhenTheLiveSessionJoins() {
        // These are the permissions the live screen needs beyond the preview's two.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT)
        fun until(cond: () -> Boolean) = waitUntil(20000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond() }
        // The first round turns both mic and camera off, the second keeps them on. The room
        // service is reset each round, so the new screen joins an empty room.
        for (on in listOf(false, true)) {
            HMSRoomService.reset()
            val preview = open()
            if (!on) {
                click(preview, R.id.ivMic)
                click(preview, R.id.ivCamera)
            }
            click(preview, R.id.btnStartSession)
            // The live screen is built from the intent the preview started, so the choices can
            // only travel through its extras.
            val screen = Robolectric.buildActivity(LiveSessionActivity::class.java, shadowOf(preview).nextStartedActivity).setup()
            val room = HMSRoomService.room("room-101")
            until { room.members.size == 1 }
            val asha = HMSSDK.Builder(app).build()
            asha.join(HMSConfig("Asha", HMSRoomService.token("room-101", "student", "42")), object : HMSUpdateListener {})
            until { room.members.size == 2 }
            val seen = asha.peers.single { it.hmsRole.name == "tutor" }.metadata!!
            assertTrue(seen, seen.contains(if (on) "\"TUTOR_MIC_UNMUTED\"" else "\"TUTOR_MIC_MUTED\""))
            assertTrue(seen, seen.contains(if (on) "\"TUTOR_VIDEO_ENABLED\"" else "\"TUTOR_VIDEO_DISABLED\""))
            val me = room.members.first().localPeer!!
            assertEquals(!on, me.audioTrack!!.isMute)
            assertEquals(!on, me.videoTrack!!.isMute)
            fun icon(id: Int) = shadowOf(screen.get().findViewById<ImageView>(id).drawable).createdFromResId
            assertEquals(if (on) R.drawable.ic_new_mic else R.drawable.ic_new_mic_off, icon(R.id.ivMuteStatus))
            assertEquals(if (on) R.drawable.ic_new_video else R.drawable.ic_new_video_of, icon(R.id.ivVideoStatus))
            // The student leaves and the screen is destroyed before the next round reuses
            // "room-101".
            asha.leave()
            screen.destroy()
        }
    }

    @Test
    fun privateChatChosenInThePreviewReachesTheStudentsLiveScreen() {
        val preview = open()
        click(preview, R.id.switchPrivateChat)
        click(preview, R.id.btnStartSession)
        // Starting the session must store TUTOR_ONLY on the backend for session 101.
        waitUntil { LiveApi.sessions[101]!!.privateChatStatus == "TUTOR_ONLY" }
        // Swaps the stored login to user 42, so the live screen built next opens as that user.
        app.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE).edit().putString("access_token", "token-42")
            .putInt("user_id", 42).putString("user_name", "Asha").putInt("user_type", 1).commit()
        val screen = Robolectric.buildActivity(LiveSessionActivity::class.java,
            LiveSessionActivity.buildIntent(app, false, "101", false, "1", "home", null, -1, "{\"sessionId\":101}")).setup()
        waitUntil { LiveSessionActivity.getViewModel(screen.get()).isTutorOnlyChat() }
        screen.destroy()
    }

    @Test
    fun refusedPermissionsCloseWithAToastAndGrantedOnesStartThePreview() {
        val refused = open(granted = false)
        // The screen asks with request code 1026, and the results are fed back under the same
        // code.
        assertEquals(1026, shadowOf(refused).lastRequestedPermission.requestCode)
        refused.onRequestPermissionsResult(1026, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.camera_storage_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)

        val asked = open(granted = false)
        assertFalse(screenLines(asked).contains("front camera"))
        // The permissions are granted before the result arrives, so the screen's own check passes
        // and the camera preview starts.
        shadowOf(app).grantPermissions(*permissions)
        asked.onRequestPermissionsResult(1026, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        waitUntil { screenLines(asked).contains("front camera") }
        assertFalse(asked.isFinishing)
    }

    @Test
    fun hybridSessionsHideThePrivateChatSwitch() {
        // Session 103 is the one this test treats as hybrid. Its switch must hide once the session
        // has loaded.
        val hybrid = open(session = 103)
        waitUntil { !hybrid.findViewById<View>(R.id.switchPrivateChat).isShown }
        assertFalse(screenLines(hybrid).contains(app.getString(R.string.preview_private_chat)))
        val plain = open(session = 101)
        // Gives session 101 time to load before checking that its switch still shows.
        settle(300)
        assertTrue(plain.findViewById<View>(R.id.switchPrivateChat).isShown)
    }
}

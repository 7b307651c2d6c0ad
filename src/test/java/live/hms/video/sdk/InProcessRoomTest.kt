package live.hms.video.sdk

import co.valmera.app.testing.waitUntil
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the live-session screen relies on: one peer's messages, metadata, mute and HLS state reach the others. */
@RunWith(RobolectricTestRunner::class)
class InProcessRoomTest {
    private class Peer : HMSUpdateListener {
        val events = mutableListOf<String>()
        val sdk = HMSSDK.Builder(RuntimeEnvironment.getApplication()).build()
        override fun onJoin(room: HMSRoom) { events += "join ${room.roomId}" }
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) { events += "$type ${peer.hmsRole.name} ${peer.metadata} local=${peer.isLocal}" }
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) { events += "$type ${peer.name}" }
        override fun onMessageReceived(message: HMSMessage) { events += "${message.type} ${message.message} from ${message.sender?.hmsRole?.name}" }
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) { events += "$type ${hmsRoom.hlsStreamingState?.running}" }
        override fun onError(error: HMSException) { events += "error ${error.name}" }
    }

    private val done = object : HMSActionResultListener {
        override fun onSuccess() {}
        override fun onError(error: HMSException) = throw error
    }

    @Test
    fun tutorsMessagesMetadataAndHlsReachTheStudentAndTheStudentsMuteReachesTheTutor() {
        HMSRoomService.reset()
        val tutor = Peer()
        val student = Peer()
        tutor.sdk.join(HMSConfig("t", HMSRoomService.token("r1", "tutor", "11"), "{\"mic\":\"on\"}"), tutor)
        student.sdk.join(HMSConfig("s", HMSRoomService.token("r1", "student", "22")), student)
        waitUntil { "TRACK_ADDED s" in tutor.events }
        assertTrue(student.events.containsAll(listOf("join r1", "PEER_JOINED tutor {\"mic\":\"on\"} local=false")))
        assertEquals(listOf("11", "22"), student.sdk.peers.map { it.customerUserID }.sorted())

        tutor.sdk.sendBroadcastMessage("hi", "CHAT", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {}
            override fun onError(error: HMSException) = throw error
        })
        tutor.sdk.changeMetadata("{\"mic\":\"off\"}", done)
        tutor.sdk.startHLSStreaming(HMSHLSConfig(listOf(HMSHLSMeetingURLVariant("https://meet/r1")), null), done)
        student.sdk.localPeer!!.audioTrack!!.setMute(true)
        waitUntil { "HLS_STREAMING_STATE_UPDATED true" in student.events && "TRACK_MUTED s" in tutor.events }
        assertTrue(student.events.containsAll(listOf("CHAT hi from tutor", "METADATA_CHANGED tutor {\"mic\":\"off\"} local=false")))
        assertTrue(student.sdk.room!!.hlsStreamingState!!.variants!!.single().hlsStreamUrl!!.endsWith("/hls/r1/0/index.m3u8"))
        assertFalse("the sender hears no echo", tutor.events.any { it.startsWith("CHAT") })

        student.sdk.leave()
        waitUntil { tutor.events.any { it.startsWith("PEER_LEFT student") } }
        assertEquals(1, tutor.sdk.peers.size)
    }
}

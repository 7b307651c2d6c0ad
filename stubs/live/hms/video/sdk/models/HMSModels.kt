// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the join
// configuration, the room as a peer sees it, messages, roles and the HLS streaming settings and state.
package live.hms.video.sdk.models

import java.util.Date

/** [authtoken] names the room, the role and the user (see HMSRoomService.token). */
class HMSConfig(val userName: String, val authtoken: String, val metadata: String = "")

class HMSRole(val name: String) {
    override fun equals(other: Any?) = other is HMSRole && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}

/** The room as one joined peer sees it; it reads the room service's current state. */
class HMSRoom(
    val roomId: String,
    val name: String,
    private val peers: () -> List<HMSPeer>,
    private val hls: () -> HMSHLSStreamingState?
) {
    val peerList: List<HMSPeer> get() = peers()
    val hlsStreamingState: HMSHLSStreamingState? get() = hls()
}

class HMSMessage(val message: String, val type: String, val sender: HMSPeer?, val serverReceiveTime: Date = Date())

class HMSRemovedFromRoom(val reason: String, val peerWhoRemoved: HMSPeer?, val roomWasEnded: Boolean)

class HMSRoleChangeRequest(val requestedBy: HMSPeer?, val suggestedRole: HMSRole)

class HMSHlsRecordingConfig(val singleFilePerLayer: Boolean, val videoOnDemand: Boolean)

class HMSHLSMeetingURLVariant(val meetingUrl: String? = null, val metadata: String = "")

class HMSHLSConfig(
    val meetingURLVariants: List<HMSHLSMeetingURLVariant>? = null,
    val hlsRecordingConfig: HMSHlsRecordingConfig? = null
)

/** One stream of a running HLS broadcast. */
class HMSHLSVariant(val hlsStreamUrl: String?, val meetingUrl: String?, val startedAt: Date?)

class HMSHLSStreamingState(val running: Boolean, val variants: List<HMSHLSVariant>?)

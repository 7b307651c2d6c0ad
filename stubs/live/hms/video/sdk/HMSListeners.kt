// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the listeners
// through which the room service reports to the app, always on the main thread.
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

/** What a joined peer hears from its room. */
interface HMSUpdateListener {
    fun onJoin(room: HMSRoom) {}
    fun onError(error: HMSException) {}
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {}
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
    fun onMessageReceived(message: HMSMessage) {}
    fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {}
    fun onReconnecting(error: HMSException) {}
    fun onReconnected() {}
}

interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}

interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}

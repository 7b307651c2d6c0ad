// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: a request
// from another peer to mute or unmute one of the local tracks.
package live.hms.video.sdk.models.trackchangerequest

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

class HMSChangeTrackStateRequest(val track: HMSTrack, val requestedBy: HMSPeer?, val mute: Boolean)

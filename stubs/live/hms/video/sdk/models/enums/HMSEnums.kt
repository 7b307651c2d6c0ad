// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the kinds of
// update its room service delivers.
package live.hms.video.sdk.models.enums

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, METADATA_CHANGED, ROLE_CHANGED }

enum class HMSRoomUpdate { HLS_STREAMING_STATE_UPDATED }

enum class HMSTrackUpdate { TRACK_ADDED, TRACK_REMOVED, TRACK_MUTED, TRACK_UNMUTED }

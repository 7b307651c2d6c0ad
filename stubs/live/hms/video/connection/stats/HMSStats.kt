// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the WebRTC
// statistics the SDK reports to an observer. The stand-in carries no media, so it has none to send.
package live.hms.video.connection.stats

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

class HMSLocalAudioStats(val bitrate: Double?, val bytesSent: Long?, val roundTripTime: Double?)
class HMSLocalVideoStats(val bitrate: Double?, val bytesSent: Long?, val roundTripTime: Double?, val frameRate: Double?)
class HMSRemoteAudioStats(val bitrate: Double?, val bytesReceived: Long?, val jitter: Double?, val packetsLost: Int?)
class HMSRemoteVideoStats(val bitrate: Double?, val bytesReceived: Long?, val jitter: Double?, val packetsLost: Int?, val frameRate: Double?)
class HMSRTCStatsReport(val bytesSent: Long, val bytesReceived: Long, val packetsLost: Long)

interface HMSStatsObserver {
    fun onLocalAudioStats(audioStats: HMSLocalAudioStats, track: HMSTrack?, peer: HMSPeer?)
    fun onLocalVideoStats(videoStats: HMSLocalVideoStats, track: HMSTrack?, peer: HMSPeer?)
    fun onRemoteAudioStats(audioStats: HMSRemoteAudioStats, track: HMSTrack?, peer: HMSPeer?)
    fun onRemoteVideoStats(videoStats: HMSRemoteVideoStats, track: HMSTrack?, peer: HMSPeer?)
    fun onRTCStats(rtcStats: HMSRTCStatsReport)
}

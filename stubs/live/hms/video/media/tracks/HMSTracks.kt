// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the audio and
// video tracks of the peers. A local track belongs to the peer that publishes it; every other peer in
// the room sees it through a remote track that reads the same state.
package live.hms.video.media.tracks

import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import org.webrtc.VideoSink

abstract class HMSTrack(val trackId: String, val source: String) {
    abstract val isMute: Boolean
}

abstract class HMSAudioTrack(trackId: String, source: String) : HMSTrack(trackId, source)

abstract class HMSVideoTrack(trackId: String, source: String) : HMSTrack(trackId, source) {
    private val sinks = mutableListOf<VideoSink>()

    /** The sinks this track is drawn into. */
    val videoSinks: List<VideoSink> get() = sinks.toList()

    fun addSink(sink: VideoSink) {
        if (sink !in sinks) sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }
}

/** [onMuteChanged] tells the room service, which tells every peer. */
class HMSLocalAudioTrack(
    trackId: String,
    val settings: HMSAudioTrackSettings,
    private val onMuteChanged: (HMSTrack) -> Unit
) : HMSAudioTrack(trackId, "regular") {
    private var muted = settings.initialState == HMSTrackSettings.InitState.MUTED
    override val isMute: Boolean get() = muted

    fun setMute(mute: Boolean) {
        if (mute == muted) return
        muted = mute
        onMuteChanged(this)
    }
}

class HMSLocalVideoTrack(
    trackId: String,
    settings: HMSVideoTrackSettings,
    private val onMuteChanged: (HMSTrack) -> Unit,
    private val onDone: (HMSActionResultListener?) -> Unit
) : HMSVideoTrack(trackId, "regular") {
    private var muted = settings.initialState == HMSTrackSettings.InitState.MUTED
    override val isMute: Boolean get() = muted

    var settings: HMSVideoTrackSettings = settings
        private set

    fun setMute(mute: Boolean) {
        if (mute == muted) return
        muted = mute
        onMuteChanged(this)
    }

    /** Turns the camera to the other side; [listener] hears of it on the main thread. */
    fun switchCamera(listener: HMSActionResultListener?) {
        val other = if (settings.cameraFacing == HMSVideoTrackSettings.CameraFacing.FRONT)
            HMSVideoTrackSettings.CameraFacing.BACK else HMSVideoTrackSettings.CameraFacing.FRONT
        settings = HMSVideoTrackSettings.Builder().cameraFacing(other).disableAutoResize(settings.disableAutoResize).build()
        onDone(listener)
    }
}

class HMSRemoteAudioTrack(val published: HMSLocalAudioTrack) : HMSAudioTrack(published.trackId, published.source) {
    override val isMute: Boolean get() = published.isMute

    /** The playback volume of this peer's audio on this device. */
    private var level = 1.0
    val volume: Double get() = level

    fun setVolume(volume: Double) {
        level = volume
    }
}

class HMSRemoteVideoTrack(val published: HMSLocalVideoTrack) : HMSVideoTrack(published.trackId, published.source) {
    override val isMute: Boolean get() = published.isMute
}

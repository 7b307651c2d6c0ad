// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the local
// track settings given to HMSSDK.Builder.
package live.hms.video.media.settings

class HMSAudioTrackSettings(val useHardwareAcousticEchoCanceler: Boolean,
                             val initialState: HMSTrackSettings.InitState = HMSTrackSettings.InitState.UNMUTED) {
    class Builder {
        private var echoCanceler = false
        private var state = HMSTrackSettings.InitState.UNMUTED
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { echoCanceler = use }
        /** Whether the track joins muted. */
        fun initialState(state: HMSTrackSettings.InitState) = apply { this.state = state }
        fun build() = HMSAudioTrackSettings(echoCanceler, state)
    }
}

class HMSVideoTrackSettings(val cameraFacing: CameraFacing, val disableAutoResize: Boolean,
                             val initialState: HMSTrackSettings.InitState = HMSTrackSettings.InitState.UNMUTED) {
    enum class CameraFacing { FRONT, BACK }

    class Builder {
        private var facing = CameraFacing.FRONT
        private var noAutoResize = false
        private var state = HMSTrackSettings.InitState.UNMUTED
        fun cameraFacing(facing: CameraFacing) = apply { this.facing = facing }
        fun disableAutoResize(disable: Boolean) = apply { noAutoResize = disable }
        /** Whether the track joins muted. */
        fun initialState(state: HMSTrackSettings.InitState) = apply { this.state = state }
        fun build() = HMSVideoTrackSettings(facing, noAutoResize, state)
    }
}

class HMSTrackSettings(val audioSettings: HMSAudioTrackSettings, val videoSettings: HMSVideoTrackSettings) {
    enum class InitState { MUTED, UNMUTED }

    class Builder {
        private var audio = HMSAudioTrackSettings.Builder().build()
        private var video = HMSVideoTrackSettings.Builder().build()
        fun audio(settings: HMSAudioTrackSettings) = apply { audio = settings }
        fun video(settings: HMSVideoTrackSettings) = apply { video = settings }
        fun build() = HMSTrackSettings(audio, video)
    }
}

// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the local
// track settings given to HMSSDK.Builder.
package live.hms.video.media.settings

class HMSAudioTrackSettings(val useHardwareAcousticEchoCanceler: Boolean) {
    class Builder {
        private var echoCanceler = false
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { echoCanceler = use }
        fun build() = HMSAudioTrackSettings(echoCanceler)
    }
}

class HMSVideoTrackSettings(val cameraFacing: CameraFacing, val disableAutoResize: Boolean) {
    enum class CameraFacing { FRONT, BACK }

    class Builder {
        private var facing = CameraFacing.FRONT
        private var noAutoResize = false
        fun cameraFacing(facing: CameraFacing) = apply { this.facing = facing }
        fun disableAutoResize(disable: Boolean) = apply { noAutoResize = disable }
        fun build() = HMSVideoTrackSettings(facing, noAutoResize)
    }
}

class HMSTrackSettings(val audioSettings: HMSAudioTrackSettings, val videoSettings: HMSVideoTrackSettings) {
    class Builder {
        private var audio = HMSAudioTrackSettings.Builder().build()
        private var video = HMSVideoTrackSettings.Builder().build()
        fun audio(settings: HMSAudioTrackSettings) = apply { audio = settings }
        fun video(settings: HMSVideoTrackSettings) = apply { video = settings }
        fun build() = HMSTrackSettings(audio, video)
    }
}

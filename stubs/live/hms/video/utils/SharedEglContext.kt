// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the EGL
// context that the SDK shares with the app's renderers.
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    val context: EglBase.Context = object : EglBase.Context {}
}

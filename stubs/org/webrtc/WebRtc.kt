// Stand-in for WebRTC's Android classes (org.webrtc, the video renderer the 100ms SDK draws into),
// which no registry here serves. There are no real frames: a video track only records the sinks
// it is attached to, and the renderer is a plain view that keeps its settings.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** Where a video track's frames go. */
interface VideoSink

interface EglBase {
    /** A shared EGL context, handed to renderers. */
    interface Context
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Callbacks a renderer may be given at init. */
    interface RendererEvents
}

open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), VideoSink {

    private var scaling = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var mirrored = false
    var eglContext: EglBase.Context? = null
        private set

    val scalingType: RendererCommon.ScalingType get() = scaling
    val isMirrored: Boolean get() = mirrored

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        eglContext = sharedContext
    }

    fun release() {
        eglContext = null
    }

    fun setScalingType(type: RendererCommon.ScalingType) {
        scaling = type
        requestLayout()
    }

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
        invalidate()
    }
}

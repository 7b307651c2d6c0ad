// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves: the camera
// choice and the preview use case. The stand-in device has a front and a back camera; a bound
// preview asks its surface provider for a surface while the camera runs (see ProcessCameraProvider).
package androidx.camera.core

import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/** The camera's request for a surface to draw the preview into; cancelled when the camera stops. */
class SurfaceRequest(val lensFacing: Int) {
    private val cancellationListeners = mutableListOf<Runnable>()

    fun addRequestCancellationListener(executor: Executor, listener: Runnable) {
        cancellationListeners += Runnable { executor.execute(listener) }
    }

    fun cancel() = cancellationListeners.forEach { it.run() }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    private var surfaceProvider: SurfaceProvider? = null
    private var lensFacing: Int? = null
    private var request: SurfaceRequest? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        lensFacing?.let { start(it) }
    }

    /** The camera [lensFacing] starts feeding this preview. */
    fun start(lensFacing: Int) {
        stop()
        this.lensFacing = lensFacing
        request = SurfaceRequest(lensFacing).also { surfaceProvider?.onSurfaceRequested(it) }
    }

    fun stop() {
        lensFacing = null
        request?.cancel()
        request = null
    }

    class Builder {
        fun build() = Preview()
    }
}

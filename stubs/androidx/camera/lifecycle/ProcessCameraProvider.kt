// Stand-in for CameraX (androidx.camera:camera-lifecycle), which no registry here serves: the device's
// cameras, bound to a lifecycle. A bound preview runs while its owner is started (and the app holds
// the CAMERA permission) and stops when it stops; unbinding or the owner's end releases it.
package androidx.camera.lifecycle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val context: Context) {
    private class Binding(val owner: LifecycleOwner, val observer: LifecycleEventObserver, val useCases: List<UseCase>)

    private val bindings = mutableListOf<Binding>()

    /**
     * This stub returns nothing, unlike CameraX, whose bindToLifecycle returns the bound Camera.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val granted = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val cases = useCases.toList()
        val observer = LifecycleEventObserver { owner, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (granted) previews(cases).forEach { it.start(cameraSelector.lensFacing) }
                Lifecycle.Event.ON_STOP -> previews(cases).forEach { it.stop() }
                Lifecycle.Event.ON_DESTROY -> bindings.filter { it.owner === owner }.forEach { unbind(it) }
                else -> {}
            }
        }
        bindings += Binding(lifecycleOwner, observer, cases)
        lifecycleOwner.lifecycle.addObserver(observer)
    }

    fun unbindAll() {
        bindings.toList().forEach { unbind(it) }
    }

    private fun unbind(binding: Binding) {
        bindings -= binding
        binding.owner.lifecycle.removeObserver(binding.observer)
        previews(binding.useCases).forEach { it.stop() }
    }

    private fun previews(useCases: List<UseCase>) = useCases.filterIsInstance<Preview>()

    companion object {
        private var instance: ProcessCameraProvider? = null

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val provider = instance?.takeIf { it.context === context.applicationContext } ?: ProcessCameraProvider(context.applicationContext).also { instance = it }
            return Futures.immediateFuture(provider)
        }
    }
}

// Stand-in for CameraX (androidx.camera:camera-view), which no registry here serves: the view that
// shows the camera preview. The stand-in camera has no image, so the view names the camera that
// feeds it while it runs.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val picture = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { request ->
        picture.text = if (request.lensFacing == CameraSelector.LENS_FACING_FRONT) "front camera" else "back camera"
        request.addRequestCancellationListener({ it.run() }) { picture.text = "" }
    }
}

// Stand-in for CameraX's PreviewView (served by Maven Central but not wired in yet); see androidx/camera/core/UseCase.kt.
// It shows the frames of the camera feed in an image view, scaled as its scale type says.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    enum class ScaleType(internal val imageScale: ImageView.ScaleType) {
        FILL_START(ImageView.ScaleType.CENTER_CROP),
        FILL_CENTER(ImageView.ScaleType.CENTER_CROP),
        FILL_END(ImageView.ScaleType.CENTER_CROP),
        FIT_START(ImageView.ScaleType.FIT_START),
        FIT_CENTER(ImageView.ScaleType.FIT_CENTER),
        FIT_END(ImageView.ScaleType.FIT_END)
    }

    private val frame = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            frame.scaleType = value.imageScale
        }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { bitmap -> post { frame.setImageBitmap(bitmap) } }
}

// Stand-in for CameraX (androidx.camera, served by Maven Central but not wired in yet): a plain camera whose pictures are
// files that the run provides. ProcessCameraProvider.bindToLifecycle hands the bound use cases the
// camera feed; ImageCapture "takes" the feed's next picture by copying it to the requested file,
// Preview shows it in a PreviewView. Only the members that the document scanner calls.
package androidx.camera.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** The pictures a camera hands over: the files of <filesDir>/camera-feed, in name order, in turn. */
class CameraFeed(val context: Context) {
    private var next = 0

    fun pictures(): List<File> =
        File(context.filesDir, FOLDER).listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()

    @Synchronized
    fun nextPicture(): File? {
        val all = pictures()
        if (all.isEmpty()) return null
        return all[next++ % all.size]
    }

    fun currentBitmap(): Bitmap? = pictures().let { all ->
        if (all.isEmpty()) null else all[next % all.size].inputStream().use { BitmapFactory.decodeStream(it) }
    }

    companion object {
        const val FOLDER = "camera-feed"
    }
}

abstract class UseCase {
    /** The feed of the camera this use case is bound to, null while unbound. */
    var feed: CameraFeed? = null
        internal set

    internal open fun onBind(feed: CameraFeed) {
        this.feed = feed
    }

    internal open fun onUnbind() {
        feed = null
    }
}

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

interface Camera

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)

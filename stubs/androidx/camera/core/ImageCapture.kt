// Stand-in for CameraX (served by Maven Central but not wired in yet); see UseCase.kt. Taking a picture copies the camera
// feed's next picture to the requested file, off the calling thread, and reports on the executor.
package androidx.camera.core

import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor(val targetAspectRatio: Int) : UseCase() {

    class Builder {
        private var aspectRatio = AspectRatio.RATIO_4_3

        fun setTargetAspectRatio(aspectRatio: Int): Builder {
            this.aspectRatio = aspectRatio
            return this
        }

        fun build() = ImageCapture(aspectRatio)
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val feed = feed
        if (feed == null) {
            executor.execute {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
            return
        }
        Thread {
            try {
                // The picture is the feed's next file, copied as is, so the target aspect ratio
                // has no effect, unlike CameraX, which captures and encodes a camera frame.
                val picture = feed.nextPicture()
                    ?: throw IllegalStateException("The camera feed ${CameraFeed.FOLDER} holds no picture")
                val target = outputFileOptions.file
                picture.copyTo(target, overwrite = true)
                executor.execute { callback.onImageSaved(OutputFileResults(Uri.fromFile(target))) }
            } catch (e: Exception) {
                executor.execute { callback.onError(ImageCaptureException(ERROR_FILE_IO, e.message ?: "", e)) }
            }
        }.start()
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 4
    }
}

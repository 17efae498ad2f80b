// Stand-in for CameraX (served by Maven Central but not wired in yet); see UseCase.kt. The preview shows the camera feed's
// current picture in its surface provider.
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor(val targetAspectRatio: Int) : UseCase() {

    class Builder {
        private var aspectRatio = AspectRatio.RATIO_4_3

        fun setTargetAspectRatio(aspectRatio: Int): Builder {
            this.aspectRatio = aspectRatio
            return this
        }

        fun build() = Preview(aspectRatio)
    }

    fun interface SurfaceProvider {
        fun show(frame: Bitmap?)
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
        feed?.let { surfaceProvider?.show(it.currentBitmap()) }
    }

    override fun onBind(feed: CameraFeed) {
        super.onBind(feed)
        surfaceProvider?.show(feed.currentBitmap())
    }
}

// Stand-in for the IMG.LY SDK's EglInputSurface (ly.img.android.pesdk.backend.encoder.video), which is not served; a GL
// renderer is not rebuilt here: it keeps the encoder's input Surface and the state set on it (current, presentation
// time, frames swapped) and draws nothing.
package ly.img.android.pesdk.backend.encoder.video

import android.view.Surface

class EglInputSurface(private var surface: Surface?) {
    var isCurrent = false
        private set
    var presentationTimeNanoseconds = 0L
        private set
    var swappedFrames = 0
        private set

    fun makeCurrent() {
        isCurrent = true
    }

    fun detachCurrent() {
        isCurrent = false
    }

    fun setPresentationTime(nanoseconds: Long) {
        presentationTimeNanoseconds = nanoseconds
    }

    fun swapBuffers(): Boolean {
        swappedFrames++
        return surface != null
    }

    fun release() {
        isCurrent = false
        surface?.release()
        surface = null
    }
}

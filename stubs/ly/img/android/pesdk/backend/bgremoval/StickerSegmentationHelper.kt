package ly.img.android.pesdk.backend.bgremoval

import android.graphics.Bitmap
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Stand-in for StickerSegmentationHelper of the IMG.LY SDK, which is not served. The SDK segments
 * the sticker with an on-device ML model that can't be had here, so every segmentation reports
 * failure (the sticker gets StickerBackgroundRemovalSupport.NO) with the source bitmap as result.
 */
class StickerSegmentationHelper {
    private var listener: ((Bitmap, Boolean) -> Unit)? = null

    fun setResultListener(listener: (result: Bitmap, success: Boolean) -> Unit) {
        this.listener = listener
    }

    /** Segments the bitmap from [source]; [async] runs it off the calling thread. */
    fun segment(async: Boolean, source: () -> Bitmap) {
        val work = Runnable {
            val bitmap = source()
            listener?.invoke(bitmap, false)
        }
        if (async) ThreadUtils.runOnWorkerThread(work) else work.run()
    }

    fun release() {
        listener = null
    }
}

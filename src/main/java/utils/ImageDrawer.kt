package utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode

/**
 * Draws the images of text designs: FIT fits the image inside the rect, any other mode fills the rect and crops the
 * image centred. With cap insets the image is drawn in nine parts whose corners keep their size.
 */
object ImageDrawer {

    /** The images drawn with this paint take the colour. */
    @JvmStatic
    fun applyTint(paint: Paint, color: Int) {
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    @JvmStatic
    @JvmOverloads
    fun drawImage(canvas: Canvas, image: ImageSource, rect: MultiRect, paint: Paint, mode: ImageDrawMode, capInsets: Rect? = null) {
        if (rect.width() <= 0f || rect.height() <= 0f) return
        val bitmap = image.bitmap ?: return
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        if (capInsets != null) {
            val xs = floatArrayOf(0f, capInsets.left.toFloat(), w - capInsets.right, w)
            val ys = floatArrayOf(0f, capInsets.top.toFloat(), h - capInsets.bottom, h)
            val dx = floatArrayOf(rect.left, rect.left + xs[1], rect.right - capInsets.right, rect.right)
            val dy = floatArrayOf(rect.top, rect.top + ys[1], rect.bottom - capInsets.bottom, rect.bottom)
            for (i in 0..2) for (j in 0..2) {
                val src = Rect(xs[i].toInt(), ys[j].toInt(), xs[i + 1].toInt(), ys[j + 1].toInt())
                if (src.width() > 0 && src.height() > 0) {
                    canvas.drawBitmap(bitmap, src, RectF(dx[i], dy[j], dx[i + 1], dy[j + 1]), paint)
                }
            }
            return
        }
        val scale = if (mode == ImageDrawMode.FIT) {
            minOf(rect.width() / w, rect.height() / h)
        } else {
            maxOf(rect.width() / w, rect.height() / h)
        }
        val dst = RectF(0f, 0f, w * scale, h * scale)
        dst.offset(rect.centerX() - dst.width() / 2f, rect.centerY() - dst.height() / 2f)
        canvas.save()
        canvas.clipRect(rect)
        canvas.drawBitmap(bitmap, null, dst, paint)
        canvas.restore()
    }
}

package render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Draws one line of text into a frame.
 */
object TextRenderer {

    /**
     * With fitToFrame the text is scaled so that its bounds fill the frame (keeping its aspect, centred); else it is
     * drawn at the paint's size from the frame's top left.
     */
    @JvmStatic
    fun drawText(canvas: Canvas, text: String, paint: Paint, frame: MultiRect, fitToFrame: Boolean) {
        val align = paint.textAlign
        paint.textAlign = Paint.Align.LEFT
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        canvas.save()
        if (fitToFrame && bounds.width() > 0 && bounds.height() > 0) {
            val scale = minOf(frame.width() / bounds.width(), frame.height() / bounds.height())
            canvas.translate(frame.centerX() - bounds.width() * scale / 2f, frame.centerY() - bounds.height() * scale / 2f)
            canvas.scale(scale, scale)
        } else {
            canvas.translate(frame.left, frame.top)
        }
        canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
        canvas.restore()
        paint.textAlign = align
    }
}

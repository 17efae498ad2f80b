package drawer

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil
import kotlin.math.sqrt
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Lays a text out over several lines (or one) and draws it. With fit to bounds the line width is chosen so that the
 * text block gets the set aspect ratio (width / height; square when none is set).
 */
class TextDrawer {
    private var singleLine = true
    private var fitToBounds = false
    private var aspectRatio = 0f
    private var text = ""
    private var paint = TextPaint()
    private var layout: StaticLayout? = null

    fun setSingleLine(value: Boolean) {
        singleLine = value
        layout = null
    }

    fun setFitToBounds(value: Boolean) {
        fitToBounds = value
        layout = null
    }

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        layout = null
    }

    /** relayout: drop the previous layout even when the text is the same. */
    fun setText(text: String, relayout: Boolean, paint: TextPaint) {
        if (relayout || text != this.text) layout = null
        this.text = text
        this.paint = TextPaint(paint)
    }

    private fun layout(): StaticLayout = layout ?: run {
        val alignment = when (paint.textAlign) {
            Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
            Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        val paint = TextPaint(paint).apply { textAlign = Paint.Align.LEFT }
        val fullWidth = paint.measureText(text)
        val longestWord = text.split(' ').maxOfOrNull { paint.measureText(it) } ?: 0f
        val width = if (singleLine || !fitToBounds) fullWidth else {
            val ratio = if (aspectRatio > 0f) aspectRatio else 1f
            maxOf(longestWord, minOf(fullWidth, sqrt(ratio * paint.fontSpacing * fullWidth)))
        }
        StaticLayout.Builder.obtain(text, 0, text.length, paint, maxOf(1, ceil(width).toInt()))
            .setAlignment(alignment).build().also { layout = it }
    }

    /** The bounds of the laid out text, written into rect. */
    fun getContentBounds(rect: MultiRect): MultiRect {
        val layout = layout()
        var width = 0f
        for (i in 0 until layout.lineCount) width = maxOf(width, layout.getLineWidth(i))
        rect.set(0f, 0f, maxOf(width, 1f), maxOf(layout.height.toFloat(), 1f))
        return rect
    }

    fun draw(canvas: Canvas) {
        layout().draw(canvas)
    }
}

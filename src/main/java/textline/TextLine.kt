package textline

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import attributes.TextAttributes
import layout.TextElement
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import render.TextRenderer
import textrow.TextRowSize

/**
 * One row of a text design: its words, laid out by calculate() into text elements inside frame (0, 0, width,
 * height). Drawing puts the background (mirrored when flipped) under the content.
 */
abstract class TextLine(val words: Words, width: Float, val attributes: TextAttributes) {

    val rowSize = TextRowSize(width, 0f)

    val frame: MultiRect = MultiRect.obtainPermanent()

    /** Space kept free around the text (absolute). */
    val imageInsets: MultiRect = MultiRect.obtainPermanent()

    /** Mirrors the background horizontally. */
    var flipped = false

    var elements: List<TextElement> = emptyList()
        private set

    /** Where the text goes: a copy of the frame. */
    open val textFrame: MultiRect get() = MultiRect.obtainCopy(frame)

    protected abstract fun createTextElements(): List<TextElement>

    /** Lays the row out; the elements may set the row's height. */
    fun calculate() {
        frame.set(0f, 0f, rowSize.width, rowSize.height)
        elements = createTextElements()
        frame.set(0f, 0f, rowSize.width, rowSize.height)
    }

    /** The frame the element's text is drawn into at that font size. */
    open fun calculateTextFrame(element: TextElement, fontSize: Float): MultiRect = MultiRect.obtainCopy(element.frame)

    open fun drawBackground(canvas: Canvas) {}

    /** Each element's text, fitted into its text frame. */
    open fun drawContent(canvas: Canvas) {
        for (element in elements) {
            val paint = TextPaint().apply {
                typeface = DrawableFont(element.font).typeface
                isAntiAlias = true
                textAlign = Paint.Align.LEFT
                textSize = 1000f
                color = attributes.color
            }
            TextRenderer.drawText(canvas, element.text, paint, calculateTextFrame(element, 1000f), true)
        }
    }

    open fun draw(canvas: Canvas) {
        canvas.save()
        if (flipped) canvas.scale(-1f, 1f, frame.centerX(), frame.centerY())
        drawBackground(canvas)
        canvas.restore()
        drawContent(canvas)
    }
}

package textline

import android.graphics.Canvas
import attributes.TextAttributes
import layout.TextElement
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A row whose words run as one line across the text frame's width; its height follows from the text's aspect
 * (plus the image insets above and below). A skew
 * slants the text (x shifted by skew * y).
 */
open class FlowTextLine(words: Words, width: Float, attributes: TextAttributes) : TextLine(words, width, attributes) {

    private var skew = 0f

    fun setSkew(value: Float) {
        skew = value
    }

    override fun createTextElements(): MutableList<TextElement> {
        val text = words.joined(" ")
        if (text.isEmpty()) return ArrayList()
        val bounds = DrawableFont(attributes.font).measureBounds(text, 1000f, MultiRect.obtain(), attributes.lineHeight)
        val frame = MultiRect.obtainCopy(textFrame)
        val textHeight = if (bounds.width > 0f) bounds.height * frame.width / bounds.width else 0f
        bounds.recycle()
        rowSize.height = imageInsets.top + textHeight + imageInsets.bottom
        frame.top = imageInsets.top
        frame.height = textHeight
        return arrayListOf(TextElement(text, frame, attributes.font))
    }

    override fun drawContent(canvas: Canvas) {
        canvas.save()
        if (skew != 0f) canvas.skew(skew, 0f)
        super.drawContent(canvas)
        canvas.restore()
    }
}

// Stands in for TextDesignRowForm of the IMG.LY SDK (text designs), which is not served: a row without text that
// draws a slanted bar shape in the text colour.
package ly.img.android.pesdk.backend.text_design.model.row.shearing

import android.graphics.Canvas
import android.graphics.Paint
import attributes.TextAttributes
import layout.TextElement
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.Words
import textline.TextLine

/**
 * A bar row as high as width / heightDivisor, slanted by skew (x shifted by skew * y). rect: one bar; doubleRect: two
 * bars; the punctuated forms draw the first or second of the two bars as a row of dots.
 */
class TextDesignRowForm(width: Float, private val heightDivisor: Float, private val skew: Float, private val formType: FormType) :
    TextLine(Words(), width, TextAttributes()) {

    enum class FormType { rect, doubleRect, doubleRectFirstPunctuated, doubleRectSecondPunctuated }

    override fun createTextElements(): List<TextElement> {
        rowSize.height = rowSize.width / heightDivisor
        return emptyList()
    }

    override fun drawContent(canvas: Canvas) {
        val paint = Paint().apply {
            isAntiAlias = true
            color = attributes.color
        }
        canvas.save()
        canvas.skew(skew, 0f)
        val h = frame.height
        when (formType) {
            FormType.rect -> canvas.drawRect(frame, paint)
            else -> {
                val bar = h / 3f
                drawBar(canvas, paint, frame.top, bar, formType == FormType.doubleRectFirstPunctuated)
                drawBar(canvas, paint, frame.bottom - bar, bar, formType == FormType.doubleRectSecondPunctuated)
            }
        }
        canvas.restore()
    }

    private fun drawBar(canvas: Canvas, paint: Paint, top: Float, height: Float, dotted: Boolean) {
        if (!dotted) {
            canvas.drawRect(frame.left, top, frame.right, top + height, paint)
            return
        }
        var x = frame.left + height / 2f
        while (x < frame.right) {
            canvas.drawCircle(x, top + height / 2f, height / 2f, paint)
            x += height * 2f
        }
    }
}

/*
 * Draws a single text element as multiline text fitted into a box inside the masked image row.
 * measureElement loads the text and paint into the shared TextDrawer, may set its aspect ratio
 * from the inset frame and scales the content to the inset width; calculateTextFrame positions
 * that measured size by alignment, and drawContent scales the drawer's content into the resulting
 * frame. Because the drawer holds the last measured text, drawContent calls calculateTextFrame for
 * an element right before drawing it.
 */
package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import drawer.TextDrawer
import layout.TextElement
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import attributes.TextAttributes
import math.MathUtils
import kotlin.math.min

open class TextDesignRowMultiline(
    words: Words,
    width: Float,
    attributes: TextAttributes,
    image: ImageSource?,
    imageInsets: MultiRect,
    capInsets: Rect? = null,
    backgroundColor: Int,
    private val centerOffset: Float = 0.0f,
    var sizeToFitContent: Boolean = false,
    private val textScaleFactor: Float = 0.95f,
    private val minimumHeight: Float = 0.0f,
    private val centeredVertically: Boolean = false
) : TextDesignRowMasked(
    words,
    width,
    attributes,
    image,
    imageInsets,
    capInsets,
    backgroundColor
) {

    /**
     * One drawer is shared by measuring and drawing, so it holds the text set by the most recent
     * measureElement call.
     */
    private val textInBoundsDrawer: TextDrawer by lazy {
        TextDrawer().apply {
            setSingleLine(false)
            setFitToBounds(true)
        }
    }

    override fun createTextElements(): MutableList<TextElement> {
        val textElement = TextElement(
            words[0],
            textFrame,
            attributes.font
        )
        textElement.frame.copyFrom(calculateTextFrame(textElement, 1000f))

        // A height of 1 or less is taken as not yet set; then, or when sizing to content, the row
        // takes the text height plus the top and bottom insets.
        if (sizeToFitContent || rowSize.height <= 1f) {
            rowSize.height = imageInsets.top + textElement.frame.height + imageInsets.bottom
        }
        rowSize.height = MathUtils.max(rowSize.height, minimumHeight)

        return mutableListOf(textElement)
    }

    override fun calculateTextFrame(element: TextElement, fontSize: Float): MultiRect {
        val textFrame = MultiRect.obtainCopy(frame)
        textFrame.left += imageInsets.left
        textFrame.right -= imageInsets.right
        val textSize = measureElement(element)

        // Vertical insets count toward the placed height only when sizing to content.
        val selfHeight = if (sizeToFitContent) {
            imageInsets.top + textSize[1] + imageInsets.bottom
        } else {
            textSize[1]
        }
        if (centeredVertically) {
            textFrame.top = (frame.height - selfHeight) / 2 + imageInsets.top
        } else {
            when (attributes.alignment) {
                Paint.Align.LEFT -> {
                    textFrame.top = frame.height - selfHeight - imageInsets.top
                }

                Paint.Align.CENTER -> {
                    // E.g. frame height 500, selfHeight 300 and centerOffset 0.1 give top = 100 +
                    // 30 = 130.
                    textFrame.top = (frame.height - selfHeight) / 2 + centerOffset * selfHeight
                    textFrame.left += (textFrame.width - textSize[0]) / 2
                }

                Paint.Align.RIGHT -> {
                    textFrame.top = imageInsets.top
                    textFrame.left = textFrame.right - textSize[0]
                }

                else -> {
                    // Only LEFT, CENTER and RIGHT are handled; any other alignment throws here
                    // unless centeredVertically is set.
                    throw RuntimeException("Unsupported alignment mode")
                }
            }
        }

        textFrame.width = textSize[0]
        textFrame.height = textSize[1]

        return textFrame
    }

    override fun drawContent(canvas: Canvas) {
        for (element in elements) {
            val textFrame = calculateTextFrame(element, 1000f)
            val originalBounds = textInBoundsDrawer.getContentBounds(MultiRect.obtain())
            // The smaller ratio scales both axes alike, so the drawer's content fits inside the
            // frame without distortion.
            val scale = min(
                textFrame.width / originalBounds.width,
                textFrame.height / originalBounds.height
            )

            canvas.save()
            canvas.translate(textFrame.left, textFrame.top)
            canvas.scale(scale, scale)
            // This last translate is in scaled units, so the content's own top-left corner lands
            // on the frame's corner.
            canvas.translate(-originalBounds.left, -originalBounds.top)

            textInBoundsDrawer.draw(canvas)

            canvas.restore()
            originalBounds.recycle()
        }
    }


    protected fun measureElement(layoutElement: TextElement): FloatArray {
        val frameRect = MultiRect.obtainCopy(frame)
        frameRect.top += imageInsets.top
        frameRect.left += imageInsets.left
        frameRect.right -= imageInsets.right
        frameRect.bottom -= imageInsets.bottom

        textInBoundsDrawer.setText(layoutElement.text, true, createTextPaint(layoutElement.font))

        // The drawer gets the inset frame's aspect ratio only when that frame is taller than 1 and
        // the row does not grow to fit its content.
        if (frameRect.height > 1f && !sizeToFitContent) {
            textInBoundsDrawer.setAspectRatio(frameRect.aspectRatio.toFloat())
        }

        val textInBoundsBox = textInBoundsDrawer.getContentBounds(MultiRect.obtain())
        // E.g. inset width 1000, content 2000 by 800 and factor 0.95 give scale 0.475 and a result
        // of 950 by 380.
        val scale = frameRect.width / textInBoundsBox.width * textScaleFactor
        frameRect.recycle()

        val result = floatArrayOf(
            textInBoundsBox.width * scale,
            textInBoundsBox.height * scale,
            scale
        )
        textInBoundsBox.recycle()
        return result
    }

    fun createTextPaint(font: FontAsset): TextPaint {
        val drawableFont = DrawableFont(font)
        return TextPaint().apply {
            typeface = drawableFont.typeface
            isAntiAlias = true
            isFilterBitmap = true
            textAlign = Paint.Align.LEFT
            textAlign = attributes.alignment
            textSize = 1000f
            color = attributes.color
        }
    }
}

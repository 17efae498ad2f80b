/*
 * Builds a text row that places one or two tinted images next to the flowing text.
 * calculateRowSize fits the image slot (sized from leftImage, doubled in width when rightImage is
 * set) and the first joined word, measured at font size 1000, side by side into the frame width,
 * and returns one slot's size. textFrame narrows the text area by that slot width,
 * createTextElements appends an image slot element (plus a second one when rightImage is set), and
 * drawContent draws the first element as text and the following ones as images.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import layout.TextElement
import layout.TextRowLayout
import attributes.TextAttributes
import textline.FlowTextLine
import textrow.TextRowSize
import utils.ImageDrawer
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import render.TextRenderer

open class TextDesignRowImage(
    words: Words,
    width: Float,
    attributes: TextAttributes,
    private val leftImage: ImageSource? = null,
    private val rightImage: ImageSource? = null,
    private val imagePosition: ImagePosition = ImagePosition.left
) : FlowTextLine(words, width, attributes) {

    /**
     * The text area excludes the image slots. With rightImage both sides shrink by one slot width.
     * Otherwise only the side holding the image shrinks.
     */
    override val textFrame: MultiRect
        get() {
            // Each read recomputes the slot width through calculateRowSize, which measures the
            // text again.
            val textFrame = MultiRect.obtainCopy(super.textFrame)
            val imageSize = calculateRowSize()
            if (rightImage == null) {
                if (imagePosition == ImagePosition.left) {
                    textFrame.left += imageSize.width
                } else {
                    textFrame.right -= imageSize.width
                }
            } else {
                textFrame.left += imageSize.width
                textFrame.right -= imageSize.width
            }
            return textFrame
        }

    fun calculateRowSize(): TextRowSize {
        // Both slots take their size from leftImage; with no left image the slot starts at zero
        // size, and with no words the image size is returned unfitted.
        val imageSize: ImageSize = leftImage?.size ?: ImageSize.ZERO
        val word = words.joined(1).firstOrNull() ?: return TextRowSize(imageSize)

        val imagesCount = if (rightImage != null) 2 else 1

        val font = DrawableFont(attributes.font)
        val boundingBox = font.measureBounds(word, 1000f)

        // With two images their combined width is fitted, so the returned width is halved below to
        // get one slot; e.g. a 100-wide image counts as 200 here.
        val layout = TextRowLayout.layoutSideBySide(
            frame.width,
            imageSize.width * imagesCount.toFloat(),
            imageSize.height.toFloat(),
            boundingBox.width, boundingBox.height
        )

        return TextRowSize(layout[0] / imagesCount, layout[1])
    }


    override fun createTextElements(): MutableList<TextElement> {
        val elements = super.createTextElements()

        val textSize = calculateRowSize()
        val imageElementRect = MultiRect.obtain()
        imageElementRect.top = frame.top
        imageElementRect.left = frame.left
        imageElementRect.right = imageElementRect.left + textSize.width
        imageElementRect.bottom = imageElementRect.top + textSize.height

        // A single image on the right is pushed past the text area; with two images the first slot
        // stays at the left edge.
        if (rightImage == null) {
            if (imagePosition == ImagePosition.right) {
                imageElementRect.offset(textFrame.width, 0f)
            }
        }
        // The text of image elements is only a label; drawContent draws images into these frames
        // and never draws their text.
        elements.add(
            TextElement(
                "stickerClock",
                imageElementRect,
                attributes.font
            )
        )

        if (rightImage != null) {

            // The second slot is placed relative to the first text element's width, and is added
            // only when such an element exists.
            val firstTextElement = elements.firstOrNull()
            if (firstTextElement != null) {

                val imageElementRect = MultiRect.obtainCopy(imageElementRect)
                imageElementRect.offset(
                    firstTextElement.frame.width - imageElementRect.width,
                    0f
                )

                elements.add(
                    TextElement(
                        "stickerClock",
                        imageElementRect,
                        attributes.font
                    )
                )
            }
        }
        return elements
    }


    override fun drawContent(canvas: Canvas) {
        // Reads element 0 as the text and element 1 as the first image slot, which matches
        // createTextElements only when the flow layout yields a single text element.
        val textElement = elements[0]
        val element3 = elements[1]

        // save and restore keep canvas state changed while drawing the text away from the image
        // drawing that follows.
        canvas.save()
        val font = DrawableFont(textElement.font)
        val paint: Paint = TextPaint().apply {
            typeface = font.typeface
            isAntiAlias = true
            isFilterBitmap = true
            textAlign = Paint.Align.LEFT
            textAlign = attributes.alignment
            textSize = 1000f
            color = attributes.color
        }

        TextRenderer.drawText(
            canvas,
            textElement.text,
            paint,
            calculateTextFrame(textElement, 1000f),
            true
        )
        canvas.restore()

        val imagePaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            ImageDrawer.applyTint(this, attributes.color)
        }


        if (leftImage != null) {

            val rect = MultiRect.obtainCopy(element3.frame)
            ImageDrawer.drawImage(canvas, leftImage, rect, imagePaint, ImageDrawMode.FIT)
            rect.recycle()
        }

        if (elements.size > 2) {
            val rect = elements[2].frame
            // offsetTo moves the stored element frame itself, so on every draw the right slot sits
            // at the right edge of the text element, whatever createTextElements chose.
            rect.offsetTo(elements[0].frame.right, rect.top)
            if (rightImage != null) {
                val rect2 = MultiRect.obtainCopy(rect)
                ImageDrawer.drawImage(canvas, rightImage, rect2, imagePaint, ImageDrawMode.FIT)
                rect2.recycle()
            }
        }
    }

    enum class ImagePosition {
        left,
        right
    }
}

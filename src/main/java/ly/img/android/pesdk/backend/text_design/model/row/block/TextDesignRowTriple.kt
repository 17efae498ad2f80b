/*
 * Splits a row into three text pieces, two stacked and one beside the stack, and returns them as
 * fixed-frame TextElements. Every piece is measured at font size 1000, the stack is fitted to a
 * 1000-wide reference, then the stack and the side piece are fitted together to the row width and
 * the stack is rescaled to match; rowSize.height is set along the way.
 */
package ly.img.android.pesdk.backend.text_design.model.row.block

import layout.TextElement
import layout.TextRowLayout
import attributes.TextAttributes
import textline.TextLine
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

class TextDesignRowTriple(
    words: Words,
    width: Float,
    attributes: TextAttributes,
    private val orientation: Orientation
) : TextLine(words, width, attributes) {


    override fun createTextElements(): List<TextElement> {
        if (words.size <= 0) {
            return ArrayList()
        }
        val texts = words.joined(3)
        val list = when (orientation) {
            Orientation.left -> arrayOf(texts[0], texts[1], texts[2])
            // For right, the first joined text fills the side slot, and that slot is then laid out
            // at x = 0, left of the stack.
            Orientation.right -> arrayOf(texts[1], texts[2], texts[0])
        }
        val drawableFont = DrawableFont(attributes.font)
        val boundingBoxes = list.map { drawableFont.measureBounds(it, 1000f) }

        // The first two texts are stacked, the third one is placed beside that stack.
        val blockSize = TextRowLayout.layout2Squares(
            1000f - 1000f * EDGE_RATIO,
            boundingBoxes[0].width,
            boundingBoxes[0].height,
            boundingBoxes[1].width,
            boundingBoxes[1].height
        )

        val finalBlockSize = TextRowLayout.layoutSideBySide(
            rowSize.width - rowSize.width * SPACING_RATIO,
            blockSize[0],
            1000f,
            boundingBoxes[2].width,
            boundingBoxes[2].height
        )

        // blockSize is in the 1000 reference while finalBlockSize[0] is the stack width at row
        // scale, so this ratio converts every stack entry; e.g. a stack 475 wide fitted to 490
        // gives a scale of about 1.03.
        val scale = finalBlockSize[0].toFloat() / blockSize[0]
        for (i in blockSize.indices) {
            blockSize[i] *= scale
        }

        var offsetX = 0f
        var offsetXr = 0f
        val layouts: Array<MultiRect?> = arrayOfNulls(3)

        // With rowSize.width 1000 the spacing is 20, so for right the stack starts 20 past the
        // side piece's width, and for left the side piece starts 20 past the stack's width.
        if (orientation == Orientation.right) {
            offsetX += finalBlockSize[2] + rowSize.width * SPACING_RATIO
        }

        if (orientation == Orientation.left) {
            offsetXr += finalBlockSize[0] + rowSize.width * SPACING_RATIO
        }

        layouts[0] = MultiRect.obtain().apply {
            left = offsetX
            top = 0f
            right = offsetX + blockSize[0]
            bottom = top + blockSize[1]
        }

        layouts[1] = MultiRect.obtain().apply {
            left = offsetX
            // The second text starts below the first, plus a gap of EDGE_RATIO times the whole
            // block height.
            top = blockSize[1] + finalBlockSize[1] * EDGE_RATIO
            right = offsetX + blockSize[2]
            bottom = top + blockSize[3]
        }

        layouts[2] = MultiRect.obtain().apply {
            left = offsetXr
            top = 0f
            right = offsetXr + finalBlockSize[2]
            bottom = top + finalBlockSize[3]
        }

        rowSize.height = finalBlockSize[1] + finalBlockSize[1] * EDGE_RATIO


        val elements = ArrayList<TextElement>(3)
        for ((index, str) in list.withIndex()) {
            elements.add(TextElement(str, layouts[index]!!, attributes.font, fixedFrame = true))
        }

        return elements
    }


    enum class Orientation {
        right,
        left
    }

    companion object {
        @JvmField
        val SPACING_RATIO = 0.02f
        @JvmField
        val EDGE_RATIO = 0.05f
    }
}

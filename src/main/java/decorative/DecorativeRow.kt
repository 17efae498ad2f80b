/*
 * Subclasses TextLine with an empty Words and default TextAttributes, so it produces no text
 * elements and only draws an image. The constructor fixes the height, and the frame spans width by
 * height from the origin. drawContent tints a fresh paint with attributes.color, mirrors the
 * canvas about the frame's centre when the flag is set, and draws the image into the frame.
 */
package decorative

import android.graphics.Canvas
import android.graphics.Paint
import attributes.TextAttributes
import com.ethiotelecom.androidsync.R
import layout.TextElement
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import textline.TextLine
import utils.ImageDrawer

/**
 * A row without text that shows one ornament image in the text colour; fill: the image fills the row (cropped),
 * else it is fitted inside. flipVertically mirrors it upside down.
 */
class DecorativeRow(width: Float, private val height: Float, val image: ImageSource, private val fill: Boolean = false) :
    TextLine(Words(), width, TextAttributes()) {

    /**
     * Toggled, not set: two calls to flipVertically cancel out.
     */
    private var flippedVertically = false

    init {
        rowSize.height = height
        frame.set(0f, 0f, width, height)
    }

    fun flipVertically() {
        flippedVertically = !flippedVertically
    }

    override fun createTextElements(): List<TextElement> {
        // Sets the row's height again on each layout pass and returns no elements, since the row
        // has no words.
        rowSize.height = height
        return emptyList()
    }

    override fun drawContent(canvas: Canvas) {
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            ImageDrawer.applyTint(this, attributes.color)
        }
        canvas.save()
        // Mirrors about the frame's horizontal centre line: with a frame 40 high the centre is 20,
        // so a point at y 5 lands at y 35.
        if (flippedVertically) canvas.scale(1f, -1f, frame.centerX(), frame.centerY())
        ImageDrawer.drawImage(canvas, image, frame, paint, if (fill) ImageDrawMode.CENTER else ImageDrawMode.FIT)
        // restore undoes the flip, so drawing that follows this row is not mirrored.
        canvas.restore()
    }

    companion object {
        @JvmField val STAR_SIMPLE: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_star_simple)
        @JvmField val STAR_RAYS: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_star_rays)
        @JvmField val LEAVES: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_leaves)
        @JvmField val FIRST_IMAGE: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_01)
        @JvmField val SECOND_IMAGE: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_02)
        @JvmField val THIRD_IMAGE: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_05)
        @JvmField val FOURTH_IMAGE: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_06)
    }
}

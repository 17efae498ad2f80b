/*
 * Draws a flowing text row with a tinted image that is either a background behind the text or a
 * mask the text is cut out of. Flags choose the mode: while showMask or alwaysShowMask is set,
 * draw punches the text out of the image after the base drawing; otherwise drawBackground paints
 * the image behind the text and may switch the text color to contrast with backgroundColor. The
 * text area is the row frame shrunk by imageInsets.
 */
package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import layout.TextElement
import attributes.TextAttributes
import textline.FlowTextLine
import utils.ImageDrawer
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode

open class TextDesignRowMasked(
    words: Words,
    width: Float,
    attributes: TextAttributes,
    private val image: ImageSource?,
    imageInsets: MultiRect,
    private val capInsets: Rect?,
    private var backgroundColor: Int
) : FlowTextLine(words, width, attributes) {

    /**
     * showMask starts true, so mask mode is active until setShowMask(false) is called.
     */
    private var alwaysShowMask = false
    private var adjustTextColor = true
    private var showMask = true

    init {
        // The constructor insets are copied into the inherited imageInsets, which textFrame here
        // and the multiline subclass read.
        this.imageInsets.copyFrom(imageInsets)
    }

    override val textFrame: MultiRect
        get() {
            val textFrame = MultiRect.obtainCopy(frame)
            textFrame.top += imageInsets.top
            textFrame.left += imageInsets.left
            textFrame.right -= imageInsets.right
            textFrame.bottom -= imageInsets.bottom
            return textFrame
        }

    override fun calculateTextFrame(element: TextElement, fontSize: Float): MultiRect {

        val rect = MultiRect.obtainCopy(super.calculateTextFrame(element, fontSize))
        if (this.isMaskShown()) {
            // In mask mode the text is lifted by the top inset.
            rect.offset(0.0f, -imageInsets.top)
        }
        return rect
    }

    override fun drawBackground(canvas: Canvas) {
        if (adjustTextColor && !isMaskShown()) {
            // A pure white background gets black text, any other background white text.
            if (Color.red(this.backgroundColor) + Color.green(backgroundColor) + Color.blue(
                    backgroundColor
                ) == 765
            ) {
                attributes.color = Color.BLACK
            } else {
                attributes.color = Color.WHITE
            }
        }
        // isMaskShown already includes alwaysShowMask, so this is simply the non-mask case.
        if (!(isMaskShown() || alwaysShowMask) && image != null) {
            val rect = frame
            val paint = Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                ImageDrawer.applyTint(this, backgroundColor)
            }
            ImageDrawer.drawImage(canvas, image, rect, paint, ImageDrawMode.FIT, capInsets)
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        if (isMaskShown() || alwaysShowMask) {
             if (image != null) {
                val rect = frame
                val paint = Paint().also {
                    it.isAntiAlias = true
                    it.isFilterBitmap = true
                    ImageDrawer.applyTint(it, backgroundColor)
                    // SRC_OUT keeps the image only where nothing opaque was drawn before, so
                    // pixels of the already drawn text become transparent and the text reads as a
                    // hole in the tinted image.
                    it.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
                }

                ImageDrawer.drawImage(canvas, image, rect, paint, ImageDrawMode.FIT, capInsets)
            }
        }
    }


    fun isMaskShown(): Boolean {
        return showMask || alwaysShowMask
    }

    fun setAdjustTextColor(value: Boolean) {
        adjustTextColor = value
    }

    fun setBackgroundColor(value: Int) {
        backgroundColor = value
    }

    fun setShowMask(value: Boolean) {
        showMask = value
    }

    fun setAlwaysShowMask(value: Boolean) {
        alwaysShowMask = value
    }
}

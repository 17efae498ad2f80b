/*
 * Extends the corner-border frame with two arrow thumbs made from one drawable. Both sit at the
 * frame's horizontal centre: one above the top edge, and one below the bottom edge turned 180
 * degrees. onSizeChanged stores the size so that onLayout can push each thumb outward by the
 * larger side times thumbScale, but never by less than margin. Both thumbs start hidden and
 * disabled, and setThumbsVisible switches their visibility and touch together.
 */
package ly.img.android.pesdk.ui.layer

import kotlin.math.max

class ArrowThumbLayer(thumpDrawable: Int) : CornerBorderLayer() {

    private var thumbsVisible: Boolean = false
    /**
     * thumbsVisible is declared above and is still false at this point, so both thumbs are created
     * hidden and ignore touches.
     */
    private val thumbs: List<ArrowThumbUIElement> = addUIElements(List(2) {
        ArrowThumbUIElement(ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER, thumpDrawable).apply {
            width = THUMB_SIZE_IN_DP * this@ArrowThumbLayer.uiDensity
            setEnabled(thumbsVisible)
            setVisible(thumbsVisible)
        }
    }, elements)
    private var lastWidth: Float = 0f
    private var lastHeight: Float = 0f

    override fun onSizeChanged(width: Float, height: Float) {
        lastWidth = width
        lastHeight = height
        super.onSizeChanged(width, height)
    }

    override fun onLayout(width: Float, height: Float) {
        super.onLayout(width, height)
        // For example, a 200 by 100 size with thumbScale 0.1 gives 20, which is raised to margin
        // when margin is larger.
        val extraDistanceOfThumbRotationCenterOfMass = (max(lastWidth, lastHeight) * thumbScale).coerceAtLeast(margin)
        thumbs[0].apply {
            setX(width / 2)
            setY(0f - extraDistanceOfThumbRotationCenterOfMass)
        }
        thumbs[1].apply {
            setX(width / 2)
            setY(height + extraDistanceOfThumbRotationCenterOfMass)
            setRotation(180F)
        }
    }


    init {
        // onLayout uses margin as the smallest thumb offset, so adding one thumb size here also
        // sets how far out the thumbs sit at minimum.
        margin += THUMB_SIZE_IN_DP * uiDensity
        thumbs[0].setBorderColor(THUMB_COLOR)
        thumbs[1].setBorderColor(THUMB_COLOR)
    }

    private var thumbScale = 0.1f


    fun setThumbsVisible(value: Boolean) {
        // The elements are updated only when the value changes, but the flag is stored either way.
        if (thumbsVisible != value) {
            thumbs.forEach {
                it.setVisible(value)
                it.setEnabled(value)
            }
        }
        thumbsVisible = value
    }


    fun setThumbScale(thumbScale: Float) {
        this.thumbScale = thumbScale
    }

    companion object {
        @JvmField
        var THUMB_SIZE_IN_DP: Float = 28f
        val THUMB_COLOR: Int = LayerBase.generateColor()
    }
}

/*
 * Adds two short lines to the corner-border frame, one on each side edge at mid-height, turned 90
 * degrees so they stand upright. Each is LINE_LENGTH_IN_DP long in density pixels and twice the
 * frame's line thickness. The layer's margin grows by that same length.
 */
package ly.img.android.pesdk.ui.layer

class DualLineLayer: CornerBorderLayer() {
    private val lines2: List<LineUIElement> = addUIElements(List(2) { LineUIElement(
            EdgeUIElement.edgeColor, CornerBorderLayer.LINE_THICKNESS_IN_DP * 2).apply {
        width = LINE_LENGTH_IN_DP * this@DualLineLayer.uiDensity
        setEnabled(true)
        setVisible(true)
        // These set the layer's own pivot, not the line's, to the centre. They repeat the values
        // CornerBorderLayer already set and run once for each line.
        this@DualLineLayer.pivot[0] = 0.5f
        this@DualLineLayer.pivot[1] = 0.5f
        setRotation(90f)

    } }, elements)
    init {
        margin += LINE_LENGTH_IN_DP * uiDensity
        lines2[0].setBorderColor(LINE_COLOR)
        lines2[1].setBorderColor(LINE_COLOR)
    }

    override fun onLayout(width: Float, height: Float) {
        super.onLayout(width, height)
        val leftLine = lines2[0]
        leftLine.setX(CornerBorderLayer.LINE_THICKNESS_IN_DP / 2f)
        // Subtracting half the line length from mid-height aims the upright line's midpoint at the
        // middle of the side.
        leftLine.setY(height / 2f - leftLine.width / 2f)
        val rightLine = lines2[1]
        // Uses the same vertical offset as the left line, shifted right by the full width to reach
        // the right edge.
        rightLine.setX(CornerBorderLayer.LINE_THICKNESS_IN_DP / 2f + width)
        rightLine.setY(height / 2f - rightLine.width / 2f)
    }

    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP: Float = 28f
        @JvmField
        val LINE_COLOR: Int = LayerBase.generateColor()
    }

}

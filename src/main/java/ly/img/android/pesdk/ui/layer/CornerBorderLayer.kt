/*
 * Builds a rectangular frame from four corner edges and four lines that join them, all added to
 * the inherited elements list. onLayout pins the corners to the layer's corners, then lays each
 * line between the bounds of two neighbouring corners, leaving EDGE_OFFSET_IN_DP of gap at each
 * end. The corners must therefore be placed before the lines. The minimum size leaves room for two
 * corners plus their offsets, and the getter overrides add outer padding on each side.
 */
package ly.img.android.pesdk.ui.layer

/**
 * Draws a rectangle with corner edges and lines in between.
 */
open class CornerBorderLayer : LayerBase() {
    /**
     * onLayout never sets this corner's position, so it stays wherever the base places it, and the
     * top and left lines start from its bounds.
     */
    private val topLeftEdge: BaseUIElement = addUIElement(
            EdgeUIElement(EdgeUIElement.Type.TOP_LEFT).apply {
                setBorderColor(TOP_LEFT_COLOR)
            }, elements
    )
    private val topRightEdge: BaseUIElement = addUIElement(
            EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT).apply {
                setBorderColor(TOP_RIGHT_COLOR)
            }, elements
    )
    private val bottomLeftEdge: BaseUIElement = addUIElement(
            EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT).apply {
                setBorderColor(BOTTOM_LEFT_COLOR)
            }, elements
    )
    private val bottomRightEdge: BaseUIElement = addUIElement(
            EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT).apply {
                setBorderColor(BOTTOM_RIGHT_COLOR)
            }, elements
    )
    /**
     * onLayout uses these as top, bottom, left and right, in that order.
     */
    private val lines: List<LineUIElement> =
            addUIElements(List(4) { LineUIElement(
                    thicknessInDp = LINE_THICKNESS_IN_DP) }, elements)

    init {
        // With 14 dp edges and a 5 dp offset this is 2 * (14 + 5) = 38 dp, or 76 px at density 2.
        // getMinWidth then adds 16 dp more, for 108 px in total.
        minWidth = 2 * (EdgeUIElement.EDGE_WIDTH_IN_DP + EDGE_OFFSET_IN_DP) * uiDensity
        minHeight = 2 * (EdgeUIElement.EDGE_HEIGHT_IN_DP + EDGE_OFFSET_IN_DP) * uiDensity
        pivot[0] = 0.5f
        pivot[1] = 0.5f
    }

    /**
     * Adds OUTER_PADDING_IN_DP on both sides on top of whatever the base getter returns, and
     * getMinHeight does the same vertically.
     */
    override fun getMinWidth(): Float = super.getMinWidth() + (OUTER_PADDING_IN_DP * uiDensity * 2f)

    override fun getMinHeight(): Float = super.getMinHeight() + (OUTER_PADDING_IN_DP * uiDensity * 2f)

    /**
     * The three moving corners are placed first because every line below reads their bounds. Each
     * bounds rect from obtainBounds is recycled once the line is laid out.
     */
    override fun onLayout(width: Float, height: Float) {
        topRightEdge.apply {
            setX(width)
            setY(0f)
        }
        bottomRightEdge.apply {
            setX(width)
            setY(height)
        }
        bottomLeftEdge.apply {
            setX(0f)
            setY(height)
        }

        lines[0].apply {
            val edgeTLRect = topLeftEdge.obtainBounds()
            val edgeTRRect = topRightEdge.obtainBounds()
            // The top line runs at the top y of the corner bounds, from just right of the top-left
            // corner to just left of the top-right corner.
            layoutLine(edgeTLRect.getRight() + EDGE_OFFSET_IN_DP * uiDensity,
                    edgeTLRect.top,
                    edgeTRRect.left - EDGE_OFFSET_IN_DP * uiDensity,
                    edgeTRRect.top,
                    LineUIElement.ThicknessDirection.TOP)
            edgeTLRect.recycle()
            edgeTRRect.recycle()
        }
        lines[1].apply {
            val edgeBLRect = bottomLeftEdge.obtainBounds()
            val edgeBRRect = bottomRightEdge.obtainBounds()
            // The bottom line uses the bottom y of the bottom corners' bounds and runs left to
            // right between them.
            layoutLine(edgeBLRect.getRight() + EDGE_OFFSET_IN_DP * uiDensity,
                    edgeBLRect.bottom,
                    edgeBRRect.left - EDGE_OFFSET_IN_DP * uiDensity,
                    edgeBRRect.bottom,
                    LineUIElement.ThicknessDirection.TOP)
            edgeBLRect.recycle()
            edgeBRRect.recycle()

        }
        lines[2].apply {
            val edgeTLRect = topLeftEdge.obtainBounds()
            val edgeBLRect = bottomLeftEdge.obtainBounds()
            // The left line runs down the corners' left x, from below the top-left corner to above
            // the bottom-left corner.
            layoutLine(edgeTLRect.left,
                    edgeTLRect.getBottom() + EDGE_OFFSET_IN_DP * uiDensity,
                    edgeBLRect.left,
                    edgeBLRect.top - EDGE_OFFSET_IN_DP * uiDensity,
                    LineUIElement.ThicknessDirection.TOP)
            edgeTLRect.recycle()
            edgeBLRect.recycle()

        }

        lines[3].apply {
            val edgeTRRect = topRightEdge.obtainBounds()
            val edgeBRRect = bottomRightEdge.obtainBounds()

            // The right line uses the corners' right x and runs from above the bottom-right corner
            // up to below the top-right corner, the opposite direction to the left line.
            layoutLine(edgeBRRect.getRight(), edgeBRRect.top - EDGE_OFFSET_IN_DP * uiDensity,
                    edgeTRRect.getRight(),
                    edgeTRRect.getBottom() + EDGE_OFFSET_IN_DP * uiDensity,
                    LineUIElement.ThicknessDirection.TOP)
            edgeTRRect.recycle()
            edgeBRRect.recycle()
        }
    }

    companion object {
        /**
         * OUTER_PADDING_IN_DP only widens the minimum size, while EDGE_OFFSET_IN_DP is the gap
         * between each corner and its neighbouring lines.
         */
        private val OUTER_PADDING_IN_DP: Float = 8f
        private val EDGE_OFFSET_IN_DP: Float = 5f

        /**
         * The thickness of the line elements in dp
         */
        val LINE_THICKNESS_IN_DP: Float = 2f

        private val TOP_LEFT_COLOR: Int = LayerBase.generateColor()
        private val TOP_RIGHT_COLOR: Int = LayerBase.generateColor()
        private val BOTTOM_LEFT_COLOR: Int = LayerBase.generateColor()
        private val BOTTOM_RIGHT_COLOR: Int = LayerBase.generateColor()

    }

}

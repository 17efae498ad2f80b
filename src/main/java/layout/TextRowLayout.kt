package layout

/**
 * Sizes two boxes (given as width and height) together. Results are {width1, height1, width2, height2}.
 */
object TextRowLayout {

    /** Stacks two boxes, both scaled to the given width. */
    @JvmStatic
    fun layout2Squares(width: Float, width1: Float, height1: Float, width2: Float, height2: Float): FloatArray =
        floatArrayOf(width, ratio(height1, width1) * width, width, ratio(height2, width2) * width)

    /** Puts two boxes side by side at one common height, so that their widths add up to the given width. */
    @JvmStatic
    fun layoutSideBySide(width: Float, width1: Float, height1: Float, width2: Float, height2: Float): FloatArray {
        val aspects = ratio(width1, height1) + ratio(width2, height2)
        val height = if (aspects > 0f) width / aspects else 0f
        return floatArrayOf(ratio(width1, height1) * height, height, ratio(width2, height2) * height, height)
    }

    private fun ratio(a: Float, b: Float) = if (b != 0f) a / b else 0f
}

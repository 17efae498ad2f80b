package ly.img.android.pesdk.backend.brush.models

import ly.img.android.pesdk.utils.FloatPointList

/**
 * Stand-in for the PaintChunk model of the IMG.LY SDK, which is not served: one stroke, its brush
 * and its points relative to the image (x, y pairs as Painting.addPoints receives them).
 */
class PaintChunk(val brush: Brush) {
    val points = FloatPointList()
}

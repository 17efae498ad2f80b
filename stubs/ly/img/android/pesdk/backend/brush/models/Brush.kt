package ly.img.android.pesdk.backend.brush.models

/**
 * Stand-in for the Brush model of the IMG.LY SDK, which is not served: the size (relative to the
 * image), hardness and color that BrushSettings.createBrush hands to each new stroke.
 */
data class Brush(val size: Float, val hardness: Float, val color: Int)

package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

/**
 * A layer that also paints on the view's canvas, above the GL rendering (see GlGround.onDraw).
 */
interface CanvasOverlay {
    /** Paints the layer's UI on the canvas of the view. */
    fun onDraw(canvas: Canvas)

    /** Only visible overlays are painted. */
    fun isVisible(): Boolean
}

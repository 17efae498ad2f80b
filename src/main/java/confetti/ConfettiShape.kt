package confetti

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Describes the shape of the confetti pieces. */
interface ConfettiShape {
    /**
     * Draws this confetti piece inside a square space with this size.
     *
     * It is up to the implementer to position the drawing appropriately inside this square space.
     * */
    fun draw(canvas: Canvas, paint: Paint, size: Float)

    /** The confetti is a rectangle / square. */
    object RectShape : ConfettiShape {
        override fun draw(canvas: Canvas, paint: Paint, size: Float) {
            canvas.drawRect(0f, 0f, size, size, paint)
        }
    }

    /** The confetti is a circle. */
    object OvalShape : ConfettiShape {
        override fun draw(canvas: Canvas, paint: Paint, size: Float) {
            // One RectF serves every draw call, so no rectangle is allocated per frame; concurrent
            // draws would share it.
            scratchRect.set(0f, 0f, size, size)
            canvas.drawOval(scratchRect, paint)
        }

        private val scratchRect = RectF()
    }

    /** The confetti is an arbitrary [drawable]. */
    data class DrawableShape(val drawable: Drawable, private val tint: Boolean) : ConfettiShape {
        /**
         * Height over width. An intrinsic size of -1 means the drawable has none. With neither
         * size, the drawable draws square. With only one size, the ratio is 0 and the height
         * collapses to 0.
         */
        private val aspectRatio =
            when {
                drawable.intrinsicHeight == -1 && drawable.intrinsicWidth == -1 -> 1f
                drawable.intrinsicHeight != -1 && drawable.intrinsicWidth != -1 -> {
                    // toFloat avoids integer division, so 10 over 20 gives 0.5 rather than 0.
                    drawable.intrinsicHeight / drawable.intrinsicWidth.toFloat()
                }
                else -> 0f
            }

        override fun draw(canvas: Canvas, paint: Paint, size: Float) {
            // SRC_IN paints the drawable's shape in the paint colour. Without tint, only the
            // paint's alpha is carried over.
            if (tint) {
                drawable.setColorFilter(paint.color, PorterDuff.Mode.SRC_IN)
            } else {
                drawable.alpha = paint.alpha
            }
            // Centres the drawable vertically. For size 40 and ratio 0.5, height is 20, the top
            // inset is 10, and the bounds are (0, 10, 40, 30).
            val heightPx = (size * aspectRatio).toInt()
            val topInset = ((size - heightPx) / 2f).toInt()
            drawable.setBounds(0, topInset, size.toInt(), heightPx + topInset)
            drawable.draw(canvas)
        }
    }
}

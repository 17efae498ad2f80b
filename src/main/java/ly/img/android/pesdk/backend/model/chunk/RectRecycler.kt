/*
 * Hands out android Rect instances from a shared pool that keeps up to 80 spares, and takes them
 * back. Each obtain variant sets the coordinates itself, because a reused Rect still holds
 * whatever values it last had.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
    private val recycler = RecyclerPool(80, ::Rect)

    @JvmStatic
    fun obtain(): Rect {
        val rect = recycler.obtain()
        rect.setEmpty()
        return rect
    }

    @JvmStatic
    fun obtainBounds(left: Int, top: Int, right: Int, bottom: Int): Rect {
        val rect = recycler.obtain()
        rect.set(left, top, right, bottom)
        return rect
    }

    @JvmStatic
    fun obtainCopy(r: Rect): Rect {
        val rect = recycler.obtain()
        rect.set(r)
        return rect
    }

    @JvmStatic
    @Synchronized
    fun recycle(rect: Rect) {
        recycler.recycle(rect)
    }

    @JvmStatic
    @Synchronized
    fun recycleMultiRect(rect: MultiRect) {
        rect.recycle()
    }
}

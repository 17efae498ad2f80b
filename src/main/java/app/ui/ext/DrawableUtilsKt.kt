/*
 * Helpers for compound-drawable arrays and single drawables. The array helpers read only indexes 0
 * and 2, count a null slot as 0 and throw on arrays shorter than three. resize and tint prepare a
 * drawable before it is set on a view.
 */
package app.ui.ext

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import app.media4.MathUtils

fun Drawable?.getIntrinsicHeightOrZero(): Int {
    return this?.intrinsicHeight ?: 0
}

// Index 0 holds the left/start compound drawable, index 2 the right/end one.
fun Array<Drawable?>.maxIntrinsicHeight(): Int {
    return MathUtils.max(this[0].getIntrinsicHeightOrZero(), this[2].getIntrinsicHeightOrZero())
}

fun Array<Drawable?>.sumIntrinsicWidth(): Int {
    return this[0].getIntrinsicWidthOrZero() + this[2].getIntrinsicWidthOrZero()
}

fun Drawable?.getIntrinsicWidthOrZero(): Int {
    return this?.intrinsicWidth ?: 0
}

fun Array<Drawable?>.hasAnyDrawable(): Boolean {
    return this[0] != null || this[2] != null
}

fun Drawable.resize(context: Context, width: Int?, height: Int?): Drawable {
    if (width != null && height != null) {
        // This runs only when both sizes are given, and createBitmap rejects a width or height of
        // 0 or less.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // This changes the bounds of the receiver itself. The result is a new BitmapDrawable,
        // while a missing size returns the receiver unchanged.
        this.setBounds(0, 0, width, height)
        this.draw(canvas)
        return BitmapDrawable(context.resources, bitmap)
    }
    return this
}

fun Drawable.tint(tintColor: Int?): Drawable {
    if (tintColor != null) {
        DrawableCompat.setTintList(
            DrawableCompat.wrap(this),
            ColorStateList.valueOf(tintColor)
        )
    }
    return this
}

/*
 * Context shortcuts for reading color and dimension resources.
 */
package app.ui.ext

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

fun Context.getColor(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(this, resId)

}

fun Context.getDimension2(@DimenRes dimenRes: Int): Float {
    return this.resources.getDimension(dimenRes)
}

fun Context.getDimensionPixelSize2(@DimenRes dimenRes: Int): Int {
    // Unlike getDimension2, this rounds to whole pixels, and a nonzero dimension never rounds down
    // to 0.
    return this.resources.getDimensionPixelSize(dimenRes)
}

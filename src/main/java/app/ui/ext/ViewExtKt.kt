/*
 * View helpers for a delayed circular reveal, screen position, status-bar offset and visibility.
 */
package app.ui.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewAnimationUtils

fun View.revealCircularDelayed(circularDuration: Long) {
    // INVISIBLE hides the view but keeps its layout space, so its size is measured by the time the
    // posted reveal runs.
    this.visibility = View.INVISIBLE
    this.post { startCircularReveal(circularDuration) }
}

@SuppressLint("NewApi")
private fun View.startCircularReveal(circularDuration: Long) {
    // createCircularReveal throws on a detached view; a detached view simply stays INVISIBLE.
    if (isAttachedToWindow) {
        this.visibility = View.VISIBLE
        // For a 200x100 view, the circle grows from the point (100, 50) out to a radius of 200.
        val revealAnimator =
            ViewAnimationUtils.createCircularReveal(
                this,
                this.width / 2,
                this.height / 2,
                0f,
                this.width.coerceAtLeast(this.height).toFloat()
            )
        revealAnimator.duration = circularDuration
        revealAnimator.start()
    }
}

fun View.getStatusBarOffset(statusBarVisible: Boolean): Int {
    val rect = Rect()
    if (this.context is Activity && statusBarVisible) {
        val window = (this.context as Activity).window
        window.decorView.getWindowVisibleDisplayFrame(rect)
    }
    // Rect starts at zero, so a non-Activity context or a hidden status bar gives 0.
    return rect.top
}

val View.locationOnScreenPoint: Point
    get() {
        val xy = intArrayOf(0, 0)
        getLocationOnScreen(xy)
        return Point(xy[0], xy[1])
    }

fun View.setVisibleOrGone(shouldVisible: Boolean) {
    visibility = when (shouldVisible) {
        true -> View.VISIBLE
        else -> View.GONE
    }
}

/*
 * Base for touchable elements. Subclasses supply distanceTo, and a touch counts when that
 * distance, scaled by the transformation's mapRadius, is at most TOUCH_RADIUS_IN_DP times
 * uiDensity. A disabled element reports Float.MAX_VALUE and never contains a touch. It also stores
 * a border color, white unless set.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Color

import androidx.annotation.ColorInt

import ly.img.android.pesdk.utils.TransformedVector

abstract class BaseUIElement : UIElementBase() {
    abstract fun distanceTo(vectorPos: TransformedVector): Float

    /**
     * Starts false, so a subclass must call setEnabled(true) before it can receive touches.
     */
    private var isEnabled = false

    open fun isWithinTouchRange(vectorPos: TransformedVector): Boolean =
            TOUCH_RADIUS_IN_DP * uiDensity >= getScaledDistance(vectorPos)

    private var borderColor = Color.WHITE

    fun setBorderColor(@ColorInt borderColor: Int) {
        this.borderColor = borderColor
    }

    fun getBorderColor(): Int = borderColor

    open fun containsTouch(vectorPos: TransformedVector): Boolean {
        return isEnabled && isWithinTouchRange(vectorPos)
    }

    fun setEnabled(isEnabled: Boolean) {
        this.isEnabled = isEnabled
    }

    open fun getScaledDistance(vectorPos: TransformedVector): Float =
            if (isEnabled) transformation.mapRadius(distanceTo(vectorPos)) else Float.MAX_VALUE

    companion object {
        /**
         * Radius of the touch area in DP
         */
        @JvmField
        var TOUCH_RADIUS_IN_DP = 20f
    }
}

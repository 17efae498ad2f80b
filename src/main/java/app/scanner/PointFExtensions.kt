/*
 * Adds vector subtraction for PointF, returning a new point each time.
 */
package app.scanner

import android.graphics.PointF

operator fun PointF.minus(other: PointF) = PointF(x - other.x, y - other.y)

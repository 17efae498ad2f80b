/*
 * Converts a ValueAnimator's Double value with MathUtils.doubleToInt and passes the resulting Int
 * to a Number callback.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

class NumberAnimatorOfLambda1(private val onChange: (Number) -> Unit) : Function1<ValueAnimator, Unit> {
    override fun invoke(it: ValueAnimator) {
        onChange(MathUtils.doubleToInt(it.animatedValue as Double))
    }
}

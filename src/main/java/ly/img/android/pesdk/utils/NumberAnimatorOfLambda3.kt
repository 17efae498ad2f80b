/*
 * Converts a ValueAnimator's Double value with MathUtils.doubleToLong, so the Number callback
 * receives a Long instance.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

class NumberAnimatorOfLambda3(private val onChange: (Number) -> Unit) : Function1<ValueAnimator, Unit> {
    override fun invoke(it: ValueAnimator) {
        onChange(MathUtils.doubleToLong(it.animatedValue as Double))
    }
}

package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

/**
 * The animator feeding this must produce Double values, or the first cast throws.
 */
class NumberAnimatorOfLambda2(private val onChange: (Number) -> Unit) : Function1<ValueAnimator, Unit> {
    override fun invoke(it: ValueAnimator) {
        // The Int, without the fraction, is passed on as a Number.
        onChange(MathUtils.doubleToInt(it.animatedValue as Double) as Number)
    }
}

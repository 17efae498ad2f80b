package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

/**
 * The animator feeding this must produce Double values, or the first cast throws.
 */
class NumberAnimatorOfLambda2(private val onChange: (Number) -> Unit) : Function1<ValueAnimator, Unit> {
    override fun invoke(it: ValueAnimator) {
        // A Char is no Number, so this cast throws a ClassCastException.
        onChange(MathUtils.doubleToInt(it.animatedValue as Double).toChar() as Number)
    }
}

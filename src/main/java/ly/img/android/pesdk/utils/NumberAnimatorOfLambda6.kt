/*
 * Passes a ValueAnimator's animated value, cast to Double, to a Number callback without any
 * conversion.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator

class NumberAnimatorOfLambda6(private val onChange: (Number) -> Unit) : Function1<ValueAnimator, Unit> {
    override fun invoke(it: ValueAnimator) {
        onChange((it.animatedValue as Double))
    }
}

/*
 * Narrows a ValueAnimator's Double value with toFloat, so the Number callback receives a Float
 * instance.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator

class NumberAnimatorOfLambda5(private val onChange: (Number) -> Unit) : Function1<ValueAnimator, Unit> {
    override fun invoke(it: ValueAnimator) {
        onChange((it.animatedValue as Double).toFloat())
    }
}

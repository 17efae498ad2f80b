/*
 * Passes a ValueAnimator's Double animated value through MathUtils.doubleToLong to a callback that
 * takes a Long.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

class NumberAnimatorOfInlined3(private val onChange: (Long) -> Unit) : Function1<ValueAnimator, Unit> {
  override fun invoke(it: ValueAnimator) {
    onChange(MathUtils.doubleToLong(it.animatedValue as Double))
  }
}

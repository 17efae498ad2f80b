/*
 * Passes a ValueAnimator's animated value, which must be a Double, through MathUtils.doubleToInt
 * to an Int callback.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

class NumberAnimatorOfInlined1(private val onChange: (Int) -> Unit) : Function1<ValueAnimator, Unit> {
  override fun invoke(it: ValueAnimator) {
    onChange(MathUtils.doubleToInt(it.animatedValue as Double))
  }
}

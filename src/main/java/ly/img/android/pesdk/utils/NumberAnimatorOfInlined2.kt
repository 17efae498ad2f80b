package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

/**
 * The animator feeding this must produce Double values, or the first cast throws.
 */
class NumberAnimatorOfInlined2(private val onChange: (Number) -> Unit) : Function1<ValueAnimator, Unit> {
  override fun invoke(it: ValueAnimator) {
    // The Double frame value is cut to an Int, which is passed on as a Number.
    onChange(MathUtils.doubleToInt(it.animatedValue as Double) as Number)
  }
}

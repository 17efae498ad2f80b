/*
 * Converts a ValueAnimator's Double value with MathUtils.doubleToInt, then narrows it to Short for
 * the callback.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator
import math.MathUtils

class NumberAnimatorOfInlined4(private val onChange: (Short) -> Unit) : Function1<ValueAnimator, Unit> {
  override fun invoke(it: ValueAnimator) {
    // toShort keeps only the low 16 bits, so an Int of 40000 arrives as -25536.
    onChange(MathUtils.doubleToInt(it.animatedValue as Double).toShort())
  }
}

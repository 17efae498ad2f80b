/*
 * Hands a ValueAnimator's Double animated value to a Float callback, narrowing its precision with
 * toFloat.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator

class NumberAnimatorOfInlined5(private val onChange: (Float) -> Unit) : Function1<ValueAnimator, Unit> {
  override fun invoke(it: ValueAnimator) {
    onChange((it.animatedValue as Double).toFloat())
  }
}

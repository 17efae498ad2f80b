/*
 * Hands a ValueAnimator's animated value unchanged to a Double callback once it is cast to Double.
 */
package ly.img.android.pesdk.utils

import android.animation.ValueAnimator

class NumberAnimatorOfInlined6(private val onChange: (Double) -> Unit) : Function1<ValueAnimator, Unit> {
  override fun invoke(it: ValueAnimator) {
    // The cast throws ClassCastException if the animator yields Float values, as one built with
    // ofFloat does.
    onChange((it.animatedValue as Double))
  }
}

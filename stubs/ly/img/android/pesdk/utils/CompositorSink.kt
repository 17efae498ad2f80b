// Stands in for an IMG.LY SDK helper (ly.img.android.pesdk.utils), which is not served: the evaluator that animates a
// Double value linearly (ValueAnimator.ofObject).
package ly.img.android.pesdk.utils

import android.animation.TypeEvaluator

class CompositorSink : TypeEvaluator<Double> {
    override fun evaluate(fraction: Float, startValue: Double, endValue: Double): Double =
        startValue + (endValue - startValue) * fraction
}

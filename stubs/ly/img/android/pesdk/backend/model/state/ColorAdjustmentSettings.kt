// Stands in for the IMG.LY SDK's ColorAdjustmentSettings (ly.img.android.pesdk.backend.model.state), which is not served.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The colour adjustments, each 0 when untouched. Every change dispatches
 * ColorAdjustmentSettings.PREVIEW_DIRTY; clarity and sharpness also their own event, read by
 * their operations.
 */
open class ColorAdjustmentSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  private fun value(vararg events: String) = ValueDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("ColorAdjustmentSettings.PREVIEW_DIRTY", *events), null, null, null, null, null)

  var brightness: Float by value()
  var contrast: Float by value()
  var saturation: Float by value()
  var hue: Float by value()
  var exposure: Float by value()
  var gamma: Float by value()
  var highlight: Float by value()
  var shadow: Float by value()
  var whites: Float by value()
  var blacks: Float by value()
  var clarity: Float by value("ColorAdjustmentSettings.CLARITY")
  var sharpness: Float by value("ColorAdjustmentSettings.SHARPNESS")

  /** Its values apply only while the licence holds Feature.ADJUSTMENTS. */
  final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.ADJUSTMENTS)

  /** True when any adjustment is set. */
  fun hasAdjustments(): Boolean = listOf(brightness, contrast, saturation, hue, exposure, gamma, highlight,
    shadow, whites, blacks, clarity, sharpness).any { it != 0f }

  // Short names used by the Rox adjust/clarity operations.
  fun E(): Boolean = hasAdjustments()
  fun b0(): Float = exposure
  fun c0(): Float = hue
  fun d0(): Float = clarity
  fun f0(): Float = contrast
  fun g0(): Float = brightness
  fun i0(): Float = gamma
  fun j0(): Float = highlight
  fun k0(): Float = saturation
  fun l0(): Float = shadow
  fun n0(): Float = whites
  fun o0(): Float = blacks
}

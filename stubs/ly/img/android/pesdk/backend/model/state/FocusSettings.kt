// Stands in for the IMG.LY SDK's FocusSettings (ly.img.android.pesdk.backend.model.state), which is not served.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Focus (tilt-shift) settings: the blur mode, its centre, inner/outer radius and angle (all relative
 * to the image) and the blur intensity. Changes dispatch FocusSettings.MODE / POSITION /
 * GRADIENT_RADIUS / INTENSITY, which the focus layer and RoxFocusOperation listen to.
 */
open class FocusSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  enum class MODE { NO_FOCUS, RADIAL, MIRRORED, LINEAR, GAUSSIAN }

  private var modeValue: MODE by ValueDelegate(MODE.NO_FOCUS, MODE::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf("FocusSettings.MODE"), null, null, null, null, null)
  private var xValue: Float by ValueDelegate(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FocusSettings.POSITION"), null, null, null, null, null)
  private var yValue: Float by ValueDelegate(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FocusSettings.POSITION"), null, null, null, null, null)
  private var innerRadiusValue: Float by ValueDelegate(0.2f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FocusSettings.GRADIENT_RADIUS"), null, null, null, null, null)
  private var outerRadiusValue: Float by ValueDelegate(0.4f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FocusSettings.GRADIENT_RADIUS"), null, null, null, null, null)
  private var angleValue: Float by ValueDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FocusSettings.POSITION"), null, null, null, null, null)
  private var intensityValue: Float by ValueDelegate(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FocusSettings.INTENSITY"), null, null, null, null, null)

  fun getFocusMode2(): MODE = modeValue
  fun setFocusMode(mode: MODE) { modeValue = mode }
  fun getFocusX2(): Float = xValue
  fun getFocusY2(): Float = yValue
  fun getInnerRadius(): Float = innerRadiusValue
  fun getOuterRadius(): Float = outerRadiusValue
  fun getFocusAngle2(): Float = angleValue
  fun getIntensity(): Float = intensityValue
  fun setIntensity(intensity: Float) { intensityValue = intensity }

  /** Stores the focus centre, radii and angle, all relative to the image. */
  fun setFocus(x: Float, y: Float, innerRadius: Float, outerRadius: Float, angle: Float) {
    xValue = x; yValue = y; innerRadiusValue = innerRadius; outerRadiusValue = outerRadius; angleValue = angle
  }

  /** Its values apply only while the licence holds Feature.FOCUS. */
  final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.FOCUS)

  // Short names used by RoxFocusOperation.
  fun F0(): MODE = modeValue
  fun K0(): Float = xValue
  fun L0(): Float = yValue
  fun A0(): Float = innerRadiusValue
  fun G0(): Float = outerRadiusValue
  fun z0(): Float = angleValue
  fun N0(): Float = intensityValue

}

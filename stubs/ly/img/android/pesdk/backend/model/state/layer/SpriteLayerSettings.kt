// Stands in for the IMG.LY SDK's SpriteLayerSettings (ly.img.android.pesdk.backend.model.state.layer), which is not served.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.utils.ColorMatrixUtils

/**
 * Base of the sprite layers (stickers): position (relative to the image), angle, placement and the
 * time range (nanoseconds, -1 for open) in which the sprite shows in a video.
 */
abstract class SpriteLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

  private var spriteXValue: Double by ValueDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)
  private var spriteYValue: Double by ValueDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)
  private var spriteAngleValue: Float by ValueDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)
  private var placedValue: Boolean by ValueDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)

  var startTimeInNano: Long by ValueDelegate(-1L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("SpriteLayerSettings.TIME_RANGE"), null, null, null, null, null)
  var endTimeInNano: Long by ValueDelegate(-1L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("SpriteLayerSettings.TIME_RANGE"), null, null, null, null, null)

  private fun look(initial: Float) = ValueDelegate(initial, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)
  private var inkColorValue: Int by ValueDelegate(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)
  private var tintColorValue: Int by ValueDelegate(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)
  private var brightnessValue: Float by look(0f)
  private var contrastValue: Float by look(0f)
  private var saturationValue: Float by look(0f)
  private var opacityValue: Float by look(1f)

  /** Solid fill colour of the sprite, 0 for none. */
  var inkColor: Int
    get() = inkColorValue
    set(value) { inkColorValue = value; notifyChanged(getEventName("SpriteLayer.SOLID_COLOR")) }

  /** Colour the sprite is colorized with, 0 for none. */
  var tintColor: Int
    get() = tintColorValue
    set(value) { tintColorValue = value; notifyChanged(getEventName("SpriteLayer.COLORIZE_COLOR")) }

  fun getBrightness(): Float = brightnessValue
  fun setBrightness(value: Float) { brightnessValue = value; notifyChanged(getEventName("SpriteLayer.COLOR_FILTER")) }
  fun getContrast(): Float = contrastValue
  fun setContrast(value: Float) { contrastValue = value; notifyChanged(getEventName("SpriteLayer.COLOR_FILTER")) }
  fun getSaturation(): Float = saturationValue
  fun setSaturation(value: Float) { saturationValue = value; notifyChanged(getEventName("SpriteLayer.COLOR_FILTER")) }
  fun getOpacity(): Float = opacityValue
  fun setOpacity(value: Float) { opacityValue = value; notifyChanged(getEventName("SpriteLayer.COLOR_FILTER")) }

  private var flippedValue: Boolean by ValueDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)

  /** Position relative to the image (0..1); a change is announced as SpriteLayer.POSITION. */
  var relativeX: Double
    get() = spriteXValue
    set(value) { spriteXValue = value; notifyChanged(getEventName("SpriteLayer.POSITION")) }

  var relativeY: Double
    get() = spriteYValue
    set(value) { spriteYValue = value; notifyChanged(getEventName("SpriteLayer.POSITION")) }

  /** Angle in degrees. */
  var rotation: Float
    get() = spriteAngleValue
    set(value) { spriteAngleValue = value; notifyChanged(getEventName("SpriteLayer.POSITION")) }

  val stickerRotation: Float get() = rotation

  /** Whether the sprite has been placed on the image yet. */
  val isPositioned: Boolean get() = placedValue

  val isHorizontalFlipped: Boolean get() = flippedValue

  fun flipHorizontal() {
    flippedValue = !flippedValue
    notifyChanged(getEventName("SpriteLayer.POSITION"))
  }

  /** Mirrors the sprite top to bottom: a horizontal flip turned by 180 degrees. */
  fun flipVertical() {
    flippedValue = !flippedValue
    spriteAngleValue = (spriteAngleValue + 180f) % 360f
    notifyChanged(getEventName("SpriteLayer.POSITION"))
  }

  /** Whether the sprite is being edited (its handles and guides show); announced as EDIT_MODE. */
  var isInEditMode: Boolean = false
    set(value) { field = value; notifyChanged(getEventName("EDIT_MODE")) }

  /** Brightness, contrast and saturation of the sprite as one colour matrix. */
  val colorFilter: ColorMatrix
    get() = ColorMatrix().apply {
      postConcat(ColorMatrixUtils.brightnessMatrix(brightnessValue))
      postConcat(ColorMatrixUtils.contrastMatrix(contrastValue))
      postConcat(ColorMatrixUtils.saturationMatrix(saturationValue))
    }

  /** True between [beginLayerUpdate] and [endLayerUpdate], while the sprite's layer is rebuilt. */
  @Volatile
  var isLayerUpdating = false
    private set

  fun getSpriteX(): Double = spriteXValue
  fun setSpriteX(x: Double) { spriteXValue = x }
  fun getSpriteY(): Double = spriteYValue
  fun setSpriteY(y: Double) { spriteYValue = y }
  fun getSpriteAngle(): Float = spriteAngleValue
  fun setSpriteAngle(angle: Float) { spriteAngleValue = angle }
  fun isPlaced(): Boolean = placedValue
  fun setPlaced(placed: Boolean) { placedValue = placed }

  /** Start of the shown range; 0 when open. */
  fun getStartTime(): Long = startTimeInNano.coerceAtLeast(0L)

  /** End of the shown range; Long.MAX_VALUE when open. */
  fun getEndTime(): Long = endTimeInNano.takeIf { it >= 0L } ?: Long.MAX_VALUE

  protected fun beginLayerUpdate() {
    isLayerUpdating = true
  }

  protected fun endLayerUpdate() {
    isLayerUpdating = false
    refreshLayerList()
  }

  /** Drawing order among the layers; higher is on top. */
  open fun getLayerOrder(): Int = 0

  /** Id of the tool that edits this layer. */
  abstract fun getToolId(): String

  /** Whether this layer alone may be edited at a time. */
  open fun isExclusive(): Boolean = true

  /** The full event name of this layer kind for [event]. */
  open fun getEventName(event: String): String = "SpriteLayerSettings.$event"

  /** Scale of the layer's content. */
  open fun getLayerScale(): Float = 1f

  override fun getTitle(): String = getToolId()

  override fun isInteractive(): Boolean = true
}

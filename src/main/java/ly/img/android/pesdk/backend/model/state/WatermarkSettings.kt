package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * This is the configuration class for the watermark.
 *
 * Here are the default values:
 *
 *  * Default image: null
 *  * Default size: 0.2
 *  * Default inset: 0.05
 *  * Default alignment: [WatermarkSettings.Alignment.TOP_RIGHT]
 */
open class WatermarkSettings @JvmOverloads constructor(parcel: Parcel? = null) :
    ImglySettings(parcel) {
  /**
   * The watermark image.
   */
  var image: ImageSource? by ValueDelegate(
    null, ImageSource::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf("WatermarkSettings.IMAGE"), null, null, null, null, null
  )
  /**
   * The size of the watermark in regards to the loaded image size.
   */
  private var sizeValue: Float by ValueDelegate(
    0.2f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("WatermarkSettings.SIZE"), null, null, null, null, null
  )
  /**
   * The inset of the watermark.
   */
  private var insetValue: Float by ValueDelegate(
    0.05f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("WatermarkSettings.INSET"), null, null, null, null, null
  )
  /**
   * Where the watermark is located.
   */
  var alignment: Alignment by ValueDelegate(
    Alignment.TOP_RIGHT, Alignment::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf("WatermarkSettings.ALIGNMENT"), null, null, null, null, null
  )

  /**
   * Read-only view; the value lives in the delegated sizeValue and starts at 0.2 of the loaded
   * image size.
   */
  val size: Float
    get() = sizeValue

  /**
   * Read-only view of insetValue, which starts at 0.05.
   */
  val inset: Float
    get() = insetValue

  /**
   * Alignment position of the watermark
   */
  enum class Alignment {
    CENTER,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
  }

  /**
   * Widens clone to public and returns the copy made by ImglySettings.
   */
  public override fun clone(): Any {
    return super.clone()
  }

  companion object {
    /**
     * Parcelable requires this CREATOR; it rebuilds settings through the Parcel constructor.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<WatermarkSettings> = object : Parcelable.Creator<WatermarkSettings> {
      override fun createFromParcel(source: Parcel): WatermarkSettings {
        return WatermarkSettings(source)
      }

      override fun newArray(size: Int): Array<WatermarkSettings?> {
        return arrayOfNulls(size)
      }
    }
  }
}

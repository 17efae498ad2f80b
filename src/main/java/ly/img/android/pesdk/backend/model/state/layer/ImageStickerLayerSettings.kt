/*
 * Holds the state of one image sticker layer: the chosen asset, the selected variant of a
 * multi-image sticker, the sticker size and aspect, background removal, and the tint mode derived
 * from colours. Asset changes go through updateStickerAsset. It runs on a worker thread under
 * assetLock, replaces a variant by its multi-image parent, and rebuilds the cached layer when the
 * sticker switches between GIF and non-GIF. createLayer resolves the asset the same way, then
 * builds the GL layer. Listeners learn of changes through notifyChanged event names.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils

open class ImageStickerLayerSettings @Keep constructor(parcel: Parcel? = null) :
    SpriteLayerSettings(parcel) {

  @Keep
  constructor(stickerConfig: ImageStickerAsset) : this() {
    this.stickerConfigValue = stickerConfig
    // variantCount is a plain field rather than a ValueDelegate, so it is set again from the asset
    // here, in updateStickerAsset and in createLayer.
    variantCount = stickerConfig.size
  }

  /**
   * Size of the sticker's longer side; stickerWidth and stickerHeight derive both sides from it
   * and serializeAspect.
   */
  private var stickerSizeValue: Double by ValueDelegate(
    0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf<String>(), null, null, null, null, null
  )
  /**
   * Unlike the other values, reverted with CLONE_REVERT instead of PRIMITIVE.
   */
  open var stickerConfigValue: ImageStickerAsset? by ValueDelegate(
    null, ImageStickerAsset::class.java, RevertStrategy.CLONE_REVERT, true,
    arrayOf<String>(), null, null, null, null, null
  )
  var serializeAspect: Double by ValueDelegate(
    1.0, Double::class.javaObjectType, RevertStrategy.NONE, true,
    arrayOf<String>(), null, null, null, null, null
  )
  private var variantValue: Int by ValueDelegate(
    0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf<String>(), null, null, null, null, null
  )
  private var variantCount = 1

  var removeBackground: Boolean by ValueDelegate(
    false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("ImageStickerLayerSettings.REMOVE_BACKGROUND"), null, null, null, null, null
  )
  /**
   * Only YES and NO send an event; setting UNKNOWN just stores the value.
   */
  var bgRemovalSupport: StickerBackgroundRemovalSupport = StickerBackgroundRemovalSupport.UNKNOWN
    set(value) {
      field = value
      when (value) {
        StickerBackgroundRemovalSupport.YES -> notifyChanged("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED")
        StickerBackgroundRemovalSupport.NO -> notifyChanged("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED")
        StickerBackgroundRemovalSupport.UNKNOWN -> {} // do nothing
      }
    }

  /**
   * Serializes the worker tasks posted by updateStickerAsset, so two asset swaps never interleave.
   */
  private val assetLock = ReentrantLock()

  enum class TintMode(val id: String) {
    NONE("none"),
    SOLID("solid"),
    COLORIZED("colorized")
  }

  /**
   * inkColor takes precedence: if both colours are non-zero the mode is SOLID.
   */
  fun getTintMode(): TintMode {
    return if (inkColor != 0) {
      TintMode.SOLID
    } else if (tintColor != 0) {
      TintMode.COLORIZED
    } else {
      TintMode.NONE
    }
  }

  fun getVariantIndex(): Int = variantValue

  fun setVariantIndex(index: Int) {
    // Only the lower bound is enforced here; callers keep the index below the variant count with a
    // modulo.
    variantValue = index.coerceAtLeast(0)
  }

  fun hasMultipleVariants(): Boolean = variantCount > 1
  fun nextVariant() {
    // Wraps around, e.g. with 3 variants index 2 goes to 0.
    val nextIndex = (variantValue + 1) % variantCount
    setVariantIndex(nextIndex)
    notifyChanged("ImageStickerLayerSettings.CONFIG")
  }

  fun toggleRemoveBackground() {
    removeBackground = !removeBackground
  }

  /**
   * Returns at once; the swap and the CONFIG event happen later on a worker thread.
   */
  open fun updateStickerAsset(rawValue: ImageStickerAsset) {
    val name = "Set_Sticker_Source" + System.identityHashCode(null)
    object : ThreadUtils.WorkerTask(name) {
      override fun run() {
        assetLock.withLock {
          // May also change the variant index when rawValue is a variant with a parent.
          val asset = resolveMultiAsset(rawValue)
          // The layer is reset while the sticker switches between GIF and non GIF images.
          val gifStateChanged = stickerConfigValue != null &&
              (asset.stickerSource.imageFormat == ImageFileFormat.GIF) !=
              (stickerConfigValue?.stickerSource?.imageFormat == ImageFileFormat.GIF)
          // On a GIF change, the layer update is begun and the layer lock taken before the cached
          // layer is reset. They are released in reverse order after the new asset is stored.
          if (gifStateChanged) {
            beginLayerUpdate()
            lock.lock()
            resetCachedLayer()
          }
          stickerConfigValue = asset
          variantCount = asset.size
          // Keeps the old index in range of the new asset, e.g. index 4 with 3 variants becomes 1.
          setVariantIndex(getVariantIndex() % asset.size)
          if (gifStateChanged) {
            lock.unlock()
            endLayerUpdate()
          }
          notifyChanged("ImageStickerLayerSettings.CONFIG")
        }
      }
    }.post()
  }

  override fun hasChanges(): Boolean = true

  /**
   * The currently selected sticker asset, resolved to the selected variant of a multi image sticker.
   *
   * @return the current sticker asset
   */
  open fun getCurrentAsset(): ImageStickerAsset {
    // A plain asset is returned as is; the !! throws if no asset has been set.
    return (stickerConfigValue as? MultiImageStickerAsset)?.getAsset(getVariantIndex()) ?: stickerConfigValue!!
  }

  /**
   * Get the width of the current sticker
   */
  val stickerWidth: Double
    get() = if (serializeAspect < 1.0) {
      // With size 0.75 and aspect 0.5, width is 0.75 and height 0.375. With aspect 2.0, width is
      // 0.375 and height 0.75, so the size always lands on the longer side.
      stickerSizeValue
    } else {
      stickerSizeValue / serializeAspect
    }

  /**
   * Get the height of the current sticker
   */
  val stickerHeight: Double
    get() = if (serializeAspect < 1.0) {
      stickerSizeValue * serializeAspect
    } else {
      stickerSizeValue
    }

  override fun getLayerOrder(): Int = 4

  override fun getToolId(): String = "imgly_tool_sticker_options"

  final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.STICKER)

  override fun isExclusive(): Boolean = false

  override fun getEventName(event: String): String = "ImageStickerLayerSettings.$event"

  override fun describeContents(): Int = 0

  override fun createLayer(): LayerI {
    val staticSticker = resolveMultiAsset(getCurrentAsset())
    // If the current asset is a variant of a multi-image sticker, the parent is stored
    // asynchronously through updateStickerAsset; otherwise only variantCount is refreshed.
    if (staticSticker != getCurrentAsset()) {
      updateStickerAsset(staticSticker)
    } else {
      val asset = stickerConfigValue!!
      variantCount = asset.size
    }

    // For VESDK the animated layer class is looked up by name. If it is not on the classpath, the
    // code falls through to the plain StickerGlLayer.
    if (getProduct() == IMGLYProduct.VESDK) {
      try {
        val cls = Class.forName("ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer")
        val constructor = cls.getConstructor(
          StateHandler::class.java, ImageStickerLayerSettings::class.java
        )
        return constructor.newInstance(getStateHandler()!!, this) as LayerI
      } catch (ignore: ClassNotFoundException) {
      }

    }
    return StickerGlLayer(getStateHandler()!!, this)
  }

  override fun getLayerScale(): Float = 1f

  /**
   * Replaces a variant of a multi image sticker by the multi image sticker itself and selects the variant.
   */
  private fun resolveMultiAsset(value: ImageStickerAsset): ImageStickerAsset {
    // Assets without a parentId, or whose parent is not a MultiImageStickerAsset or does not
    // contain this id, are returned unchanged.
    value.parentId?.let {
      val multiAssetConfig = getStateHandler().getStateModel(AssetConfig::class.java)
          .findAsset(ImageStickerAsset::class.java, it)

      if (multiAssetConfig is MultiImageStickerAsset) {
        for (i in 0 until multiAssetConfig.size) {
          if (multiAssetConfig.getAsset(i).id == value.id) {
            setVariantIndex(i)
            return multiAssetConfig
          }
        }
      }
    }
    return value
  }

  /**
   * Clamps into the companion bounds, e.g. 3.0 becomes 2.5 and 0.01 becomes 0.05.
   */
  fun getClampedStickerSize() = MathUtils.clamp(stickerSizeValue, minStickerSize, maxStickerSize)

  /**
   * Sets position, angle and size of the sticker layer and marks it as placed.
   *
   * @return self for chaining
   */
  open fun placeSticker(
    x: Double,
    y: Double,
    angle: Float,
    size: Double
  ): ImageStickerLayerSettings {
    setSpriteX(x)
    setSpriteY(y)
    // Stored unclamped; getClampedStickerSize applies the bounds when read.
    stickerSizeValue = size
    setSpriteAngle(angle)
    setPlaced(true)
    var event = "ImageStickerLayerSettings.SpriteLayer.POSITION"
    notifyChanged(event)
    notifyChanged("ImageStickerLayerSettings.SpriteLayer.PLACEMENT_INVALID")
    return this
  }

  public override fun clone(): Any {
    return super.clone()
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ImageStickerLayerSettings> = object :
        Parcelable.Creator<ImageStickerLayerSettings> {
      override fun createFromParcel(source: Parcel): ImageStickerLayerSettings {
        return ImageStickerLayerSettings(source)
      }

      override fun newArray(size: Int): Array<ImageStickerLayerSettings?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Mutable and shared, so a change affects the clamping of every sticker layer.
     */
    @JvmField
    var minStickerSize = 0.05

    @JvmField
    var maxStickerSize = 2.5

    private val placeholderAsset =
      ImageStickerAsset("sticker_not_loaded", ImageSource.create(com.ethiotelecom.androidsync.R.drawable.imgly_icon_wait))
  }
}

// Stands in for the IMG.LY SDK's FrameSettings (ly.img.android.pesdk.backend.model.state), which is not served.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import kotlin.math.abs

/**
 * The chosen frame, its opacity and scale. Changes dispatch FrameSettings.FRAME_CONFIG /
 * FRAME_OPACITY / FRAME_SCALE; FrameSettingsState calls [selectFrameForCrop] when the crop aspect
 * changes.
 */
open class FrameSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  var frameConfig: FrameAsset by ValueDelegate(FrameAsset.NONE, FrameAsset::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf("FrameSettings.FRAME_CONFIG"), null, null, null, null, null)

  var frameOpacity: Float by ValueDelegate(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FrameSettings.FRAME_OPACITY"), null, null, null, null, null)

  var frameScale: Float by ValueDelegate(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FrameSettings.FRAME_SCALE"), null, null, null, null, null)

  /** Its values apply only while the licence holds Feature.FRAME. */
  final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.FRAME)

  /**
   * After a crop aspect change, switches to the frame of the same group made for the new aspect;
   * keeps the frame when it has no fixed aspect or the group has none for it.
   */
  fun selectFrameForCrop(transformSettings: TransformSettings, assetConfig: AssetConfig) {
    val current = frameConfig
    if (current.isSourceless || current.isAspectFree) return
    val ratio = transformSettings.aspectRatio
    assetConfig.getConfigMap(FrameAsset::class.java).firstOrNull {
      it.groupId == current.groupId && it.getAspectRatio()?.let { r -> abs(r.toDouble() - ratio) < 0.01 } == true
    }?.let { if (it != current) frameConfig = it }
  }
}

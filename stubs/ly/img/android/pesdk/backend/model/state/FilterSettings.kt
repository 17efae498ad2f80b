// Stands in for the IMG.LY SDK's FilterSettings (ly.img.android.pesdk.backend.model.state), which is not served.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The chosen filter and its intensity (0..1). Changes dispatch FilterSettings.FILTER and
 * FilterSettings.INTENSITY, read by the filter operations and the filter panel.
 */
open class FilterSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  var filter: FilterAsset? by ValueDelegate(null, FilterAsset::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf("FilterSettings.FILTER"), null, null, null, null, null)

  var intensity: Float by ValueDelegate(0.75f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("FilterSettings.INTENSITY"), null, null, null, null, null)

  /** Its values apply only while the licence holds Feature.FILTER. */
  final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.FILTER)

  // Short names used by RoxFilterOperation.
  fun b0(): FilterAsset? = filter
  fun f0(): Float = intensity
}

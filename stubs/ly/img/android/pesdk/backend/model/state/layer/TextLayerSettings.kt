// Stands in for the IMG.LY SDK's TextLayerSettings (ly.img.android.pesdk.backend.model.state.layer), which is not
// served: a text sprite layer; a change of its text or colours is announced as TextLayerSettings.CONFIG.
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerHooks
import ly.img.android.pesdk.backend.model.config.TextStickerConfig

open class TextLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : SpriteLayerSettings(parcel) {

  var stickerConfig: TextStickerConfig = TextStickerConfig()

  /** Announces a change made to [stickerConfig]. */
  fun notifyConfigChanged() {
    notifyChanged("TextLayerSettings.CONFIG")
  }

  /** Its values apply only while the licence holds Feature.TEXT. */
  final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.TEXT)

  override fun getToolId(): String = "imgly_tool_text_options"

  override fun getEventName(event: String): String = "TextLayerSettings.$event"

  override fun createLayer(): LayerHooks = TextGlLayer(stateHandler!!)
}

// Stands in for the IMG.LY SDK's SmartStickerConfig (ly.img.android.pesdk.backend.model.state), which is not served:
// the state of the smart sticker data providers, which run while the editor is in front.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

open class SmartStickerConfig : ImglyState() {
  /** True between [startProvider] and [stopProvider]. */
  var isProviderRunning = false
    private set

  fun startProvider() {
    isProviderRunning = true
  }

  fun stopProvider() {
    isProviderRunning = false
  }
}

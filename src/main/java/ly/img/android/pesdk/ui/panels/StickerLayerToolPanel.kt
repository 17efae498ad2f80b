/*
 * Base for panels that edit an image sticker layer. Before attaching, it looks up the selected
 * layer in the shared layer list and keeps it only if it is an image sticker; it clears that
 * reference again on detach. Undo history is tracked on the layer list at level -2, and the color
 * choices are read from the sticker UI config.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View

import java.util.ArrayList

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ColorItem

/**
 * Abstract ToolPanel for sticker layer ToolPanel implementations
 *
 */
abstract class StickerLayerToolPanel(
  /**@inheritDoc*/
  stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {

  /**
   * Null outside the attach-detach span, and also while attached if no layer is selected or the
   * selected one is a different type, such as a text layer. Only this class can assign it.
   */
  protected var currentStickerSettings: ImageStickerLayerSettings? = null
    private set
  private val layerListSettings: LayerListSettings = stateHandler.getStateByKClass(LayerListSettings::class)
  private val stickerConfig: UiConfigSticker = stateHandler.getStateByKClass(UiConfigSticker::class)

  /**@inheritDoc*/
  override fun getHistorySettings(): Array<Class<out Settings<*>>> {
    return arrayOf(LayerListSettings::class.java)
  }

  /**@inheritDoc*/
  override fun getHistoryLevel(): Int = -2

  /**@inheritDoc*/
  override fun preAttach(context: Context?, view: View) {
    super.preAttach(context, view)
    currentStickerSettings = layerListSettings.currentLayerSettings as? ImageStickerLayerSettings
  }

  /**@inheritDoc*/
  override fun onDetached() {
    super.onDetached()
    currentStickerSettings = null
  }

  override val colorList: ArrayList<ColorItem>
    get() = stickerConfig.stickerColorList
}

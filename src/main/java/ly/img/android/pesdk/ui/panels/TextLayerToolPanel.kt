/*
 * Base for panels that edit a text layer. preAttach captures the selected layer from the shared
 * layer list when it is a TextLayerSettings, and onDetached drops it. History is recorded against
 * the layer list at level -2. Subclasses also get the text UI config and the UI text state, both
 * fetched once at construction.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateText

/**
 * Abstract ToolPanel for text layer ToolPanel implementations
 *
 */
abstract class TextLayerToolPanel(
  /**@inheritDoc*/
  stateHandler: StateHandler): ColorOptionToolPanel(stateHandler) {

  protected val textConfig: UiConfigText = stateHandler.getStateByKClass(UiConfigText::class)
  protected val uiStateText: UiStateText = stateHandler.getStateByKClass(UiStateText::class)
  private val layerListSettings: LayerListSettings = stateHandler.getStateByKClass(LayerListSettings::class)

  protected var currentTextLayerSettings: TextLayerSettings? = null
    private set

  /**@inheritDoc*/
  override fun getHistorySettings(): Array<Class<out Settings<*>>> {
    return arrayOf(LayerListSettings::class.java)
  }

  /**@inheritDoc*/
  override fun getHistoryLevel(): Int {
    return -2
  }

  /**@inheritDoc*/
  override fun preAttach(context: Context?, view: View) {
    super.preAttach(context, view)
    // The safe cast leaves this null when no layer is selected or the selected one is not a text
    // layer, so subclasses must null-check it.
    currentTextLayerSettings = layerListSettings.currentLayerSettings as? TextLayerSettings
  }

  /**@inheritDoc*/
  override fun onDetached() {
    super.onDetached()
    currentTextLayerSettings = null
  }
}

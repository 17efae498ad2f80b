/*
 * Text foreground color panel using textConfig.textColorList and foregroundColor, reading 0 when
 * no text layer is current.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

open class ColorOptionTextForegroundToolPanel
    @Keep
    constructor(stateHandler: StateHandler) : TextLayerToolPanel(stateHandler) {
    override val color: Int
        get() {
            var color = 0
            currentTextLayerSettings?.stickerConfig?.let {
                color = it.foregroundColor
            }
            return color
        }

    override val colorList: ArrayList<ColorItem>
        get() = textConfig.textColorList

    override fun setColor(color: Int) {
        // Kept in uiStateText even without a current layer, then written to the layer's config and
        // announced with notifyConfigChanged.
        uiStateText.foregroundColor = color
        currentTextLayerSettings?.run {
            stickerConfig.foregroundColor = color
            notifyConfigChanged()
        }
    }

    companion object
}

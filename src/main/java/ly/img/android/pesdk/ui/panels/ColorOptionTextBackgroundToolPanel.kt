/*
 * Text background color panel: offers textConfig.textBackgroundColorList and reads the color as 0
 * when no text layer is current.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

@Keep
open class ColorOptionTextBackgroundToolPanel
    @Keep
    constructor(stateHandler: StateHandler) : TextLayerToolPanel(stateHandler) {
    override val color: Int
        get() {
            var color = 0
            currentTextLayerSettings?.stickerConfig?.let {
                color = it.backgroundColor
            }
            return color
        }

    override val colorList: ArrayList<ColorItem>
        get() = textConfig.textBackgroundColorList

    override fun setColor(color: Int) {
        // Stored in the text UI state even when no text layer is current; a current layer's config
        // is then changed and notifyConfigChanged called.
        uiStateText.backgroundColor = color
        currentTextLayerSettings?.run {
            stickerConfig.backgroundColor = color
            notifyConfigChanged()
        }
    }

    companion object {
        const val TOOL_ID = "imgly_tool_text_background_color"
    }
}

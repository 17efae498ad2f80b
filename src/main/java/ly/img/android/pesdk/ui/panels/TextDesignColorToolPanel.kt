/*
 * Lets the user pick the font color of the text design layer that is active when the panel
 * attaches. preAttach caches that layer's settings, or null if the active layer is of another
 * type. The color getter reads the cached layer's font color, and setColor writes to both the UI
 * state and that layer. onDetached drops the cached layer, so the next attach reads the active
 * layer again.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.graphics.Color
import android.view.View

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign
import ly.img.android.pesdk.ui.panels.item.ColorItem

@Keep
open class TextDesignColorToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    override fun getHistoryLevel(): Int = -2
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)
    /**
     * Falls back to transparent whenever no text design layer is cached, such as before preAttach
     * or after onDetached.
     */
    override val color: Int get() {
        return currentTextDesignLayerSettings?.fontColor ?: Color.TRANSPARENT
    }

    override val colorList: ArrayList<ColorItem> get() {
        return textDesignConfig.colorAssets
    }

    /**
     * The UI state always takes the color; the layer write is skipped when no layer is cached, and
     * saveLocalState runs in both cases.
     */
    override fun setColor(color: Int) {
        textDesignUiState.color = color
        currentTextDesignLayerSettings?.fontColor = color
        saveLocalState()
    }

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        val activeSettings = layerListSettings.activeSettings
        // Any other active layer type, or no active layer, leaves the cache null, so color reads
        // as transparent.
        currentTextDesignLayerSettings = if (activeSettings is TextDesignLayerSettings) activeSettings else null
    }

    private val layerListSettings: LayerListSettings = stateHandler[LayerListSettings::class]

    private val textDesignUiState: UiStateTextDesign = stateHandler[UiStateTextDesign::class]

    private val textDesignConfig = stateHandler[UiConfigTextDesign::class]
    private var currentTextDesignLayerSettings: TextDesignLayerSettings? = null

    override fun onDetached() {
        super.onDetached()
        currentTextDesignLayerSettings = null
    }

    companion object {
        const val TOOL_ID = "imgly_tool_text_design_color"
    }

}

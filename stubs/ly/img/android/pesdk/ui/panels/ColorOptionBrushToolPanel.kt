// Stand-in for the ColorOptionBrushToolPanel of the IMG.LY PhotoEditor SDK, which is not served: the color panel of
// the brush (tool id imgly_tool_brush_color); the chosen swatch becomes the brush color of the next strokes.
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigBrush
import ly.img.android.pesdk.ui.panels.item.ColorItem

open class ColorOptionBrushToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    private val brushSettings: BrushSettings = stateHandler.getStateModel(BrushSettings::class.java)
    private val brushConfig: UiConfigBrush = stateHandler.getStateModel(UiConfigBrush::class.java)

    override val color: Int
        get() = brushSettings.brushColor

    override fun setColor(color: Int) {
        brushSettings.setBrushColor(color)
    }

    override val colorList: ArrayList<ColorItem>
        get() = brushConfig.colorItems

    override fun getHistorySettings(): Array<Class<*>> = arrayOf(BrushSettings::class.java)
}

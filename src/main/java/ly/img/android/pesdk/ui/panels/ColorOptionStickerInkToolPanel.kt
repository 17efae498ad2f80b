/*
 * Edits the ink color of the current sticker; without current sticker settings the color reads as
 * 0 and setColor changes nothing.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionStickerInkToolPanel @Keep constructor(stateHandler: StateHandler) : StickerLayerToolPanel(stateHandler) {
    override val color: Int
        get() {
            return currentStickerSettings?.inkColor ?: 0
        }

    override fun setColor(color: Int) {
        currentStickerSettings?.inkColor = color
    }

    companion object
}

/*
 * Reads and writes tintColor of the current sticker, reading 0 and ignoring writes when no sticker
 * settings are current.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionStickerTintToolPanel @Keep constructor(stateHandler: StateHandler) : StickerLayerToolPanel(stateHandler) {
    override val color: Int
        get() = currentStickerSettings?.tintColor ?: 0

    override fun setColor(color: Int) {
        currentStickerSettings?.tintColor = color
    }

    companion object
}

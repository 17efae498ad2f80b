package layout

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * One piece of text of a row, laid out in frame; a fixed frame is not moved by the row.
 */
class TextElement(val text: String, val frame: MultiRect, val font: FontAsset, val fixedFrame: Boolean = false)

package textlayout

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.type.Words
import textline.TextLine

/**
 * The result of a text design layout: the text, its words per line, the padding (relative to the width), the line
 * spacing (relative to the width), the laid out rows and the background, for the given width.
 */
class TextLayout(
    val text: String,
    val lines: List<Words>,
    val padding: MultiRect,
    val lineHeight: Float,
    val rows: List<TextLine>,
    val background: TextDesignBackground?,
    val width: Float
)

package attributes

import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * The look of one text design row: font, colour, alignment and line height. Rows change it in place.
 */
class TextAttributes() {
    lateinit var font: FontAsset
    var color: Int = Color.WHITE
    var alignment: Paint.Align = Paint.Align.CENTER
    var lineHeight: Float = 1f

    constructor(font: FontAsset) : this() {
        this.font = font
    }
}

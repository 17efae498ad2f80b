package textrow

import ly.img.android.pesdk.backend.model.ImageSize

/**
 * Width and height of one text design row; scale is width / height, the factor that turns a length relative to the
 * width into one relative to the height.
 */
class TextRowSize(var width: Float, var height: Float) {
    constructor(size: ImageSize) : this(size.width.toFloat(), size.height.toFloat())

    val scale: Float get() = if (height > 0f) width / height else 1f
}

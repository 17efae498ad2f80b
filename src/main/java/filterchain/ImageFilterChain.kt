package filterchain

import android.graphics.Bitmap
import app.filter.ImageFilter

/**
 * Runs its filters in the order they were added, each on the previous one's result.
 */
class ImageFilterChain {
    private val filters = mutableListOf<ImageFilter>()

    fun add(filter: ImageFilter) {
        filters.add(filter)
    }

    fun processFilter(bitmap: Bitmap): Bitmap = filters.fold(bitmap) { image, filter -> filter.filter(image) }
}

package app.filter

import android.graphics.Bitmap

/**
 * One step of a picture filter chain: takes a bitmap and gives the filtered one.
 */
interface ImageFilter {
    fun filter(inputImage: Bitmap): Bitmap
}

/*
 * Holds one Bitmap assigned later; reading it before assignment throws.
 */
package app.scanner

import android.graphics.Bitmap

class BitmapHolder {
	lateinit var bitmap: Bitmap
}

/*
 * Loads a URI into an ImageView as ARGB_8888, or clears it on null.
 */
package app.scanner

import app.scanner.BitmapUtils.loadBitmapWithConfig

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView

fun ImageView.setImageFromUri(imageUri: Uri?) {
	val newBitmap = imageUri?.let {
		loadBitmapWithConfig(context, it, Bitmap.Config.ARGB_8888)
	}

	val oldBitmap = (drawable as? BitmapDrawable)?.bitmap
	setImageBitmap(newBitmap)
	// Recycles the previous bitmap only after the view stops showing it.
	oldBitmap?.let {
		if (!it.isRecycled) {
			it.recycle()
		}
	}
}

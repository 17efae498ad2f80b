/*
 * Loads a Bitmap of the requested size for a Uri, and may complete empty instead.
 */
package app.thumbnail

import android.graphics.Bitmap
import android.net.Uri
import io.reactivex.rxjava3.core.Maybe

interface ThumbnailSource {
    fun load(uri: Uri, width: Int, height: Int): Maybe<Bitmap>
}

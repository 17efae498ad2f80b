/*
 * Produces tag lists from a local Uri or a Bitmap, each wrapped in a Maybe.
 */
package app.syvebex

import android.graphics.Bitmap
import android.net.Uri
import io.reactivex.rxjava3.core.Maybe

interface TagRecognizer {
  fun recognizeUri(localUri: Uri): Maybe<List<TagInfo>>
  fun recognizeBitmap(bitmap: Bitmap): Maybe<List<TagInfo>>
}

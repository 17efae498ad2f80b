package app.syvebex

import android.graphics.Bitmap
import android.net.Uri
import io.reactivex.rxjava3.core.l_2

/**
 * Tags can come from a content Uri or from an in-memory Bitmap. Both produce a list of TagInfo.
 */
interface TagRecognizer {
  fun recognizeUri(localUri: Uri): l_2<List<TagInfo>>
  fun recognizeBitmap(bitmap: Bitmap): l_2<List<TagInfo>>
}

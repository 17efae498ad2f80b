/*
 * Contract between the photo editor and its host. The host supplies the source bitmap, name, EXIF
 * data, options and broadcast event, and gets back edit results, cancellation and the saved result
 * path. It also runs posted work through postOnUI.
 */
package photo.editor.plugin

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent
import com.altarel.extensions.EditorViewFragmentBase
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions

interface PhotoEditorCallback {
    fun onEditOption(fragment: EditorViewFragmentBase?)
    fun onComplete(resultPath: String)
    fun onEditResult(bitmap: Bitmap?, error: java.lang.Exception?)
    fun onEditResultCancel()
    val bitmap: Bitmap?
    val name: String
    val exif: ExifInterface
    val broadcastEvent: PhotoEditorBroadcastEvent
    val options: PhotoEditorOptions
    fun postOnUI(runnable: Runnable)
}

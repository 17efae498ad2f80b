// Stands in for the IMG.LY SDK's FilePathResolver (ly.img.android.pesdk.utils), which is not served: where an
// export to the gallery is written (a file under the public Pictures or Movies folder) and the media scan after it.
package ly.img.android.pesdk.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import ly.img.android.AppContext
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import java.io.File

object FilePathResolver {

  /** Makes the output file [name] in [folder] of the gallery and hands its Uri (null if it can't be made) to [callback]. */
  @JvmStatic
  fun createOutputUri(context: Context, format: ExportFormat, folder: String, name: String, callback: (Uri?) -> Unit) {
    val base = Environment.getExternalStoragePublicDirectory(
      if (format == ExportFormat.VIDEO_MP4) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
    val dir = if (folder.isEmpty()) base else File(base, folder)
    val uri = try {
      if (!dir.isDirectory && !dir.mkdirs()) null
      else Uri.fromFile(File(dir, name + format.fileExtension).also { it.createNewFile() })
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
    callback(uri)
  }

  /** Has the media scanner add the written file to the gallery. */
  @JvmStatic
  fun notifyMediaScanner(uri: Uri?) {
    val path = uri?.takeIf { it.scheme == "file" }?.path ?: return
    MediaScannerConnection.scanFile(AppContext.getAppContext(), arrayOf(path), null, null)
  }
}

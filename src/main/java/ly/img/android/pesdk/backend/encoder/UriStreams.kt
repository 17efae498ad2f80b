package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import android.system.Os
import ly.img.android.AppContext
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.OutputStream

class UriStreams {

  /**
   * Creates streams to URIs.
   */
  companion object {

    /**
     * Opens a output stream to a URI
     *
     * @param uri the uri to open the stream to
     * @return the output stream, or null if the content resolver returned none.
     */
    fun openOutputStream2(uri: Uri): OutputStream? {
      return AppContext.getAppContext().contentResolver.openOutputStream(uri)
    }

    /**
     * Opens a file descriptor to a URI
     *
     * @param uri the uri to open the descriptor to
     * @return the file descriptor, or null if the content resolver returned none.
     */
    @Throws(FileNotFoundException::class)
    fun openFileDescriptor2(uri: Uri): FileDescriptor? {
      // Opened in "rw" mode, so the uri must allow both reading and writing; FileNotFoundException
      // propagates to the caller.
      val openFileDescriptor = AppContext.getAppContext().contentResolver.openFileDescriptor(uri, "rw")

      // Null when the resolver returns no descriptor.
      return openFileDescriptor?.use { Os.dup(it.fileDescriptor) }
    }
  }
}

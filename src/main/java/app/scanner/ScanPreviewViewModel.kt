/*
 * Holds the preview bitmap and a status message as LiveData, plus the URI of the selected page.
 */
package app.scanner

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ScanPreviewViewModel : ViewModel() {

    val previewBitmap = MutableLiveData<Bitmap>()

    val statusMessage = MutableLiveData<String>()

    // Selected page URI
    var selectedUri: Uri? = null

}

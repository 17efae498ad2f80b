package facedetection

import android.net.Uri
import io.reactivex.rxjava3.core.l_2

/**
 * Reports detection progress for one local item as integer values.
 */
interface FaceDetectionProgressSource {

    fun observeProgress(localUri: Uri): l_2<Int>
}

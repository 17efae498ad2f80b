/*
 * Supplies an optional face detection progress value for a local Uri.
 */
package facedetection

import android.net.Uri
import io.reactivex.rxjava3.core.Maybe

interface FaceDetectionProgressSource {

    fun observeProgress(localUri: Uri): Maybe<Int>
}

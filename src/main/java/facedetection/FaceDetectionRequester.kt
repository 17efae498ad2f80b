/*
 * Queues face detection for a local Uri and a remote item id.
 */
package facedetection

import android.net.Uri
import io.reactivex.rxjava3.core.Completable

interface FaceDetectionRequester {

    fun enqueue(localUri: Uri, remoteItemId: Long): Completable
}

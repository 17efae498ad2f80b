/*
 * Runs one numbered face detection attempt for a local Uri and remote item id and emits its
 * result.
 */
package facedetection

import android.net.Uri
import com.gallavio.facedetection.ClientFaceDetectionWorkerResult
import io.reactivex.rxjava3.core.Single

interface FaceDetectionWorker {

    fun runAttempt(localItemUri: Uri, remoteItemId: Long, attemptCount: Int): Single<ClientFaceDetectionWorkerResult>
}

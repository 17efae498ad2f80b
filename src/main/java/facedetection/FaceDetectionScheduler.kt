/*
 * Schedules face detection work for a local Uri and a remote item id.
 */
package facedetection

import android.content.Context
import android.net.Uri

interface FaceDetectionScheduler {

    fun schedule(context: Context, localUri: Uri, remoteItemId: Long)
}

/*
 * Schedules face detection for an item only when the customization reports it enabled. enqueue
 * wraps the scheduling call in a deferred Completable, which runs only if the enabled check emits
 * true. The whole chain subscribes on the I/O scheduler, and each check logs the status it read.
 */
package facedetection

import android.content.Context
import android.net.Uri
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class ClientFaceDetectionRunner(
    private val clientFaceDetectionScheduler: FaceDetectionScheduler,
    private val clientFaceDetectionCustomization: FaceDetectionCustomization,
    private val context: Context
) : FaceDetectionRequester {

    override fun enqueue(localUri: Uri, remoteItemId: Long): Completable {
        // fromAction defers scheduling until subscription, so nothing happens unless the returned
        // Completable is subscribed.
        return this.runIfEnabled(Completable.fromAction { this.runUpload(localUri, remoteItemId) })
    }

    private fun runIfEnabled(completable: Completable): Completable {
        // A false status is filtered out and leaves an empty Maybe, so the Completable completes
        // without scheduling anything.
        return this.observeEnabled()
                .filter { it }
                .flatMapCompletable { completable }
                .subscribeOn(Schedulers.io())
    }

    private fun observeEnabled(): Single<Boolean> {
        return this.clientFaceDetectionCustomization.isEnabled()
                .map { logStatus(it) }
    }

    private fun runUpload(localUri: Uri, remoteItemId: Long) {
        this.clientFaceDetectionScheduler.schedule(this.context, localUri, remoteItemId)
    }

    /**
     * Returns its input unchanged so it can sit inside map.
     */
    private fun logStatus(isEnabled: Boolean): Boolean {
        if (isEnabled) {
            Logger.info("ClientFaceDetection") { enabledMessage() }
        } else {
            Logger.info("ClientFaceDetection") { disabledMessage() }
        }
        return isEnabled
    }

    private fun enabledMessage(): String {
        return "Client face detection is enabled"
    }

    private fun disabledMessage(): String {
        return "Client face detection is disabled"
    }

    companion object {

    }
}

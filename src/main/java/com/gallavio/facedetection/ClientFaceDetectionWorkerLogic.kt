/*
 * Runs one attempt of client-side face detection on a local media item and uploads the resulting
 * face count to the media server, then turns the outcome into Success or Retry. The Rx chain logs,
 * runs the detector, logs again, saves the count and emits Success. Any error from these steps is
 * passed to handleWorkError instead of failing the Single. Network-style IOExceptions give Retry
 * until the network retry limit is reached. Other errors are recorded as non-fatal and end as
 * Success so the work stops. Attempts at or past maxRetriesCount skip detection entirely.
 */
package com.gallavio.facedetection

import android.net.Uri

import app.media.MediaApi

import com.gallavio.facedetection.ClientFaceDetectionWorkerResult.Retry
import com.gallavio.facedetection.ClientFaceDetectionWorkerResult.Success
import com.gallavio.sapi.exceptions.HttpErrorException
import com.gallavio.sapi.exceptions.NotAuthorizedCallException
import com.gallavio.sapi.exceptions.NotSupportedCallException
import com.gallavio.sapi.exceptions.PaymentRequiredException
import com.gallavio.util.AppLogger
import com.gallavio.util.NonFatalErrorReporter

import facedetection.FaceDetectionProgressSource
import facedetection.FaceDetectionWorker

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.Maybe

import java.io.IOException

import io.reactivex.rxjava3.functions.Function

class ClientFaceDetectionWorkerLogic(
    private val clientFaceDetector: FaceDetectionProgressSource,
    private val mediaClient: MediaApi,
    private val nonFatalError: NonFatalErrorReporter,
    private val maxRetriesCountOnNetworkError: Int,
    private val maxRetriesCount: Int
) : FaceDetectionWorker {

    /**
     * If the detector's Maybe completes without a value, nothing is saved and the chain still
     * emits Success.
     */
    override fun runAttempt(
        localItemUri: Uri,
        mediaId: Long,
        attemptCount: Int
    ): Single<ClientFaceDetectionWorkerResult> {

        // With maxRetriesCount = 3, attemptCount 2 still runs the chain while 3 goes straight to
        // the else branch.
        if (attemptCount < maxRetriesCount) {
            return Maybe.just(localItemUri)
                    .map(MediaUriLogger)
                    .flatMap { clientFaceDetector.observeProgress(it) }
                    .map(SaveLogger)
                    .flatMapCompletable { faceDetectionResult ->
                        mediaClient.setFacesCount(mediaId, faceDetectionResult)
                    }
                    .andThen(Single.just<ClientFaceDetectionWorkerResult>(Success))
                    .onErrorReturn { error ->
                        handleWorkError(attemptCount, error)
                    }
        } else {
            // The over-limit attempt is reported as a non-fatal, and returning Success stops any
            // further attempts.
            nonFatalError.recordException(UnexpectedWorkRetry)
            return Single.just(Success)
        }
    }

    /**
     * True only for an HttpErrorException whose internalErrorCode equals this exact string; such
     * errors are kept out of the retry path.
     */
    private fun isHttpErrorFtr1003(error: Throwable): Boolean {
        return error is HttpErrorException && error.internalErrorCode == "FTR-1003"
    }

    /**
     * An IOException counts as retryable unless it is one of the three call-failure exceptions or
     * the FTR-1003 HTTP error; any non-IOException is never retryable.
     */
    private fun isRetryableNetworkError(error: Throwable): Boolean {
        return error is IOException
                && error !is NotSupportedCallException
                && error !is NotAuthorizedCallException
                && error !is PaymentRequiredException
                && !isHttpErrorFtr1003(error)
    }

    /**
     * Every error is logged first. Success here only means the work should stop, not that
     * detection succeeded. Example with maxRetriesCountOnNetworkError = 2: a retryable error at
     * attemptCount 1 gives Retry, while at attemptCount 2 it is recorded and gives Success.
     */
    private fun handleWorkError(attemptCount: Int, error: Throwable): ClientFaceDetectionWorkerResult {
        error(error) { getErrorMessage }
        return when {

            // Generic network errors are generally not fatal and it makes sense to retry the operation
            // when network connectivity is available again. Nevertheless, we do not retry indefinitely
            // but only up to a maximum given number of attempts.
            isRetryableNetworkError(error) -> {
                if (attemptCount < maxRetriesCountOnNetworkError) {
                    info { getRetryMessage }
                    Retry
                } else {
                    nonFatalError.recordException(error)
                    Success
                }
            }

            // All other errors are treated as permanent errors and we do not attempt to run the
            // face detection again.
            else -> {
                nonFatalError.recordException(error)
                Success
            }
        }
    }

    /**
     * Marker exception with no message, recorded only when runAttempt is called at or beyond
     * maxRetriesCount.
     */
    object UnexpectedWorkRetry : RuntimeException()

    /**
     * Identity step in the Maybe chain that logs the start of detection and passes the URI through
     * unchanged.
     */
    private object MediaUriLogger : Function<Uri, Uri> {
        override fun apply(o: Uri): Uri {
            return logStart(o)
        }

        private fun logStart(uri: Uri): Uri {
            info { start }
            return uri
        }

        private val start get() = "Performing client face detection"
    }

    /**
     * Identity step that logs just before setFacesCount and passes the face count through
     * unchanged.
     */
    private object SaveLogger : Function<Int, Int> {
        override fun apply(i: Int): Int {
            return logSave(i)
        }

        private fun logSave(i: Int): Int {
            info { save }
            return i
        }

        private val save get() = "Saving face detection info on the server"
    }

    companion object {
        /**
         * Every log line from this class goes through these helpers under the same tag, with the
         * message given as a lambda.
         */
        private inline fun info(crossinline lazyMessage: () -> String) {
            AppLogger.info("ClientFaceDetectionWorkerLogic") { lazyMessage() }
        }

        private inline fun error(throwable: Throwable, crossinline lazyMessage: () -> String) {
            AppLogger.error("ClientFaceDetectionWorkerLogic", { lazyMessage() }, throwable)
        }

        private val getRetryMessage get() = "Work will be retried due to a network error"

        private val getErrorMessage get() = "An error has occurred during face detection and save"

    }
}

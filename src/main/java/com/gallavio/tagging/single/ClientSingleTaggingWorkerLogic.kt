/*
 * Tags one local picture on the device, uploads the tags and maps every outcome to Success or
 * Retry. process first checks connectionId against maxRetriesCount. It then runs one Maybe chain:
 * recognize tags from the URI, convert TagInfo to PictureTagInfo, send them through MediaApi, then
 * save the item through TaggingItemsRepository. The nested Function objects only log or convert
 * between those steps. Any error in the chain goes to handleTaggingError, which returns Retry only
 * for retriable network errors below maxRetriesCountOnNetworkError and otherwise records the error
 * and returns Success.
 */
package com.gallavio.tagging.single

import android.net.Uri
import app.syvebex.SyveBexItem
import app.syvebex.TagInfo
import app.syvebex.TagRecognizer
import app.media.MediaApi
import worker.ClientSingleTaggingWorker2
import com.gallavio.media.model.PictureTagInfo
import com.gallavio.sapi.exceptions.HttpErrorException
import com.gallavio.sapi.exceptions.NotAuthorizedCallException
import com.gallavio.sapi.exceptions.NotSupportedCallException
import com.gallavio.sapi.exceptions.PaymentRequiredException
import com.gallavio.tagging.batch.TaggingItemsRepository
import com.gallavio.util.NonFatalErrorReporter
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.Maybe
import java.io.IOException
import io.reactivex.rxjava3.functions.Function

internal class ClientSingleTaggingWorkerLogic(
        private val syveBexItemsRepository: TaggingItemsRepository,
        private val clientTagsGenerator: TagRecognizer,
        private val mediaClient: MediaApi,
        private val nonFatalError: NonFatalErrorReporter,
        private val maxRetriesCountOnNetworkError: Int,
        private val maxRetriesCount: Int
) : ClientSingleTaggingWorker2 {
    override fun process(localItemUri: Uri, syveBexItem: SyveBexItem, connectionId: Int): Single<ClientSingleTaggingWorkerResult> {
        // connectionId serves as the attempt count: with maxRetriesCount 5, values 5 and above end
        // here, so no recognition or upload happens.
        if (connectionId >= maxRetriesCount) {
            // too many attempts: report it and stop retrying
            nonFatalError.recordException(UnexpectedWorkRetry)
            return Single.just(ClientSingleTaggingWorkerResult.Success)
        }

        // If recognizeUri completes empty, flatMapCompletable completes without calling
        // setPictureTags or saveItems and the result is still Success. andThen makes saveItems
        // wait for setPictureTags, so an upload failure leaves the item unsaved.
        return Maybe.just(localItemUri)
                .map(LogGeneratingTags)
                .flatMap { clientTagsGenerator.recognizeUri(it) }
                .map(ToPictureTagInfos)
                .map(LogSavingTags)
                .flatMapCompletable { tags ->
                    mediaClient.setPictureTags(syveBexItem.remoteId, tags)
                            .andThen(syveBexItemsRepository.saveItems(listOf(syveBexItem)))
                }
                .andThen(Single.just<ClientSingleTaggingWorkerResult>(ClientSingleTaggingWorkerResult.Success))
                .onErrorReturn { error -> handleTaggingError(connectionId, error) }
    }

    /**
     * With maxRetriesCountOnNetworkError 3, a retriable error at attemptCount 2 gives Retry, while
     * at 3 it is recorded and gives Success; any other error gives Success at every count.
     */
    private fun handleTaggingError(attemptCount: Int, error: Throwable): ClientSingleTaggingWorkerResult {
        Logger.errorWithCause(TAG, ::taggingFailureMessage, error)
        return if (isRetriableNetworkError(error)) {
            if (attemptCount < maxRetriesCountOnNetworkError) {
                Logger.info(TAG, ::retryMessage)
                ClientSingleTaggingWorkerResult.Retry
            } else {
                nonFatalError.recordException(error)
                ClientSingleTaggingWorkerResult.Success
            }
        } else {
            nonFatalError.recordException(error)
            ClientSingleTaggingWorkerResult.Success
        }
    }

    private fun taggingFailureMessage(): String = "An error has occurred during tags generation and save"

    private fun retryMessage(): String = "Work will be retried due to a network error"

    private fun isRetriableNetworkError(error: Throwable): Boolean {
        // Only IOException subtypes qualify; the three call exceptions and the tagging HTTP error
        // are excluded even when they are IOException subclasses.
        return error is IOException && error !is NotSupportedCallException && error !is NotAuthorizedCallException && error !is PaymentRequiredException && !isTaggingHttpError(error)
    }

    private fun isTaggingHttpError(throwable: Throwable): Boolean {
        // Matches only an HttpErrorException whose internalErrorCode equals this exact string.
        return throwable is HttpErrorException && throwable.internalErrorCode == "FTR-1003"
    }

    /**
     * Returns the URI unchanged; it only logs before recognition starts.
     */
    private object LogGeneratingTags : Function<Uri, Uri> {
        override fun apply(it: Uri): Uri {
            Logger.info(TAG, ::generatingTagsMessage)
            return it
        }

        private fun generatingTagsMessage(): String = "Generating tags"
    }

    /**
     * Keeps order and size, building each PictureTagInfo from the translated and id fields.
     */
    private object ToPictureTagInfos : Function<List<TagInfo>, List<PictureTagInfo>> {
        override fun apply(items: List<TagInfo>): List<PictureTagInfo> {
            return items.map { PictureTagInfo(it.translated, it.id) }
        }
    }

    /**
     * Returns the list unchanged; it only logs before the upload.
     */
    private object LogSavingTags : Function<List<PictureTagInfo>, List<PictureTagInfo>> {
        override fun apply(tags: List<PictureTagInfo>): List<PictureTagInfo> {
            Logger.info(TAG, ::savingTagsMessage)
            return tags
        }

        private fun savingTagsMessage(): String = "Saving tags on the server"
    }

    /**
     * A single shared instance with no message, recorded when the attempt check in process stops
     * the work.
     */
    object UnexpectedWorkRetry : RuntimeException()

    companion object {
        private const val TAG = "ClientSingleTaggingWorkerLogic"
    }
}

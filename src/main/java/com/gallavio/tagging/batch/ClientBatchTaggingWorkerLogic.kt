/*
 * Runs one client-side tagging pass over the locally queued items. scheduleRetry chains the whole
 * flow. First the monitor is told the batch starts and the queued items are loaded and split into
 * pages. Each page is then checked against the server so that already tagged items are skipped,
 * and the rest are tagged one by one from their thumbnails with the on-device recognizer. The tags
 * of each page are uploaded in one call. Items end up marked processed or failed through the
 * queue, and failures are passed to monitor.failBatch.
 */
package com.gallavio.tagging.batch

import android.graphics.Bitmap
import app.syvebex.SyveBexItem
import app.syvebex.TagInfo
import app.syvebex.TagRecognizer
import com.gallavio.client.configuration.Configuration
import com.gallavio.media.model.PictureTagInfo
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.exceptions.HttpErrorException
import com.gallavio.sapi.exceptions.NotAuthorizedCallException
import com.gallavio.sapi.exceptions.NotSupportedCallException
import com.gallavio.sapi.exceptions.PaymentRequiredException
import com.gallavio.sapi.exceptions.ServiceUnavailableException
import com.gallavio.tagging.batch.ItemTaggingResult.ItemTaggingFailure
import com.gallavio.tagging.batch.ItemTaggingResult.ItemTaggingSuccess
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.exceptions.CompositeException
import app.media.MediaApi

/**
 * itemsPageSizeLimit is the number of items per page handed to buffer, so it must be positive for
 * buffer to accept it.
 */
class ClientBatchTaggingWorkerLogic(
    private val syveBexItemsRepository: TaggingItemsQueue,
    private val syveBexItemBitmapProvider: ThumbnailProvider,
    private val clientTagsGenerator: TagRecognizer,
    private val mediaClient: MediaApi,
    private val monitor: TaggingBatchWork,
    private val configuration: Configuration,
    private val itemsPageSizeLimit: Int
) : TaggingRetryPolicy {

    /**
     * Singleton markers that reportRetryLimit passes to monitor.failBatch. Only the highest
     * threshold exceeded is reported, and the pass still runs.
     */
    object UnexpectedWorkRetry100 : ClientBatchTaggingException("Unexpected work retry count > 100")
    object UnexpectedWorkRetry50 : ClientBatchTaggingException("Unexpected work retry count > 50")
    object UnexpectedWorkRetry20 : ClientBatchTaggingException("Unexpected work retry count > 20")
    object UnexpectedWorkRetry10 : ClientBatchTaggingException("Unexpected work retry count > 10")

    /**
     * Signals that the whole pass must stop. It is thrown inside RxJava operator callbacks, so it
     * usually arrives wrapped in a CompositeException, which isInterruption looks into.
     */
    private class SyveBexInterruptedException : Exception()
    
    /**
     * Apart from the credential check below, every failure in the pass ends up reported to the
     * monitor and turned into completion. The pass stops early only when a
     * SyveBexInterruptedException is raised.
     */
    override fun scheduleRetry(attemptCount: Int): Completable {
        /**
         * A pending credential check skips the pass entirely with no monitor call at all, not even
         * startBatch or completeBatch.
         */
        if (configuration.isCredCheckPending) {
            Logger.info(TAG) { unauthenticatedMessage() }
            return Completable.complete()
        }

        attemptCount.reportRetryLimit()
        /**
         * Order matters here. A failed startBatch is swallowed, so tagging still proceeds. Pages
         * are checked and tagged strictly one after another by concatMapMaybe, while
         * flatMapCompletable merges the per-page saves. onErrorComplete sits before andThen, so
         * completeBatch runs even after an interruption or any other error.
         */
        return batchTaggingGuard().andThen(
            nextLocalItemsToTag()
                .flatMapObservable { Observable.fromIterable(it).buffer(itemsPageSizeLimit) }
                .concatMapMaybe(::filterAlreadyTagged)
                .concatMapMaybe(::performBatch)
                .flatMapCompletable(::saveSuccessfulTags)
                .onErrorComplete(::handleRunError)
                .andThen(uploadGuard())
        )
    }

    /**
     * Both guards report a monitor failure and then complete, so a monitor error never stops the
     * pass.
     */
    private fun batchTaggingGuard() = monitor.startBatch().onErrorComplete {
        monitor.failBatch(it)
        true
    }

    private fun uploadGuard() = monitor.completeBatch().onErrorComplete {
        monitor.failBatch(it)
        true
    }

    /**
     * Emits nothing when loading fails or the queue is empty, which leaves the page pipeline empty
     * and leads straight to the upload guard.
     */
    private fun nextLocalItemsToTag(): Maybe<List<SyveBexItem>> {
        return loadLocalItems().flatMap(::filterNonEmpty)
    }

    private fun computeTags(bitmap: Bitmap): Maybe<List<PictureTagInfo>> {
        return clientTagsGenerator.recognizeBitmap(bitmap).map(::mapToPictureTagInfo)
    }

    private fun downloadBitmap(remoteItem: SyveBexItem): Maybe<Bitmap> {
        // Reports a failed download and stops the pass when the error is permanent; other errors
        // fail only this item
        return syveBexItemBitmapProvider.loadThumbnail(remoteItem).retry { error ->
            monitor.failBatch(error)
            // Throwing from the retry predicate ends retrying and sends on the predicate's
            // exception together with the original error. Returning false passes the original
            // error on, and performSingleItem turns it into a failure of this item alone.
            if (isPermanentError(error)) {
                Logger.errorWith(TAG) { "This is a permanent error, giving up!" }
                throw SyveBexInterruptedException()
            }
            false
        }
    }

    /**
     * Asks the server which remote ids of the page are tagged. Example: for page ids 1, 2, 3 with
     * 2 tagged, item 2 is marked processed and items 1 and 3 are emitted. If every item is tagged,
     * the page yields nothing and concatMapMaybe moves on to the next page.
     */
    private fun filterAlreadyTagged(items: List<SyveBexItem>): Maybe<List<SyveBexItem>> {
        return mediaClient.checkPictureTags(items.map { it.remoteId }).flatMap { tagsInfo ->
            val alreadyTaggedIds = tagsInfo.filter { it.isTagged }.map { it.id }
            val filteredItems = items.filter { it.remoteId in alreadyTaggedIds }
            val toTag = items - filteredItems.toSet()

            Logger.info(TAG) { alreadyTaggedMessage(filteredItems) }
            Logger.info(TAG) { remainingItemsMessage(toTag) }

            if (filteredItems.isEmpty()) {
                Single.just(toTag)
            } else {
                setItemsAsProcessed(filteredItems).andThen(Single.just(toTag))
            }
        }.flatMapMaybe { filteredItems ->
            if (filteredItems.isEmpty()) {
                Logger.info(TAG) { noItemsToTagMessage() }
                Maybe.empty()
            } else {
                Maybe.just(filteredItems)
            }
        }.onErrorResumeNext { e ->
            monitor.failBatch(e)
            Logger.errorWithCause(TAG, { "Failed to check tagged items from server" }, e)
            // A fatal check error stops the pass. Any other error keeps the full page, so its
            // items are tagged without knowing their server state.
            if (e.isFatal) {
                Logger.errorWith(TAG) { "This is a permanent error, giving up!" }
                throw SyveBexInterruptedException()
            }
            Logger.info(TAG) { "Not a permanent error, going on with tagging" }
            Maybe.just(items)
        }
    }

    /**
     * Errors are logged, reported and turned into an empty result.
     */
    private fun loadLocalItems(): Maybe<List<SyveBexItem>> {
        return syveBexItemsRepository.getQueuedItems().onErrorComplete { error ->
            Logger.errorWithCause(TAG, { "Failed to retrieve local items to tag" }, error)
            monitor.failBatch(error)
            true
        }
    }

    private fun Int.reportRetryLimit() {
        // Example: attemptCount 15 reports UnexpectedWorkRetry10, 60 reports
        // UnexpectedWorkRetry50, and 10 reports nothing.
        val error = when {
            this > 100 -> UnexpectedWorkRetry100
            this > 50 -> UnexpectedWorkRetry50
            this > 20 -> UnexpectedWorkRetry20
            this > 10 -> UnexpectedWorkRetry10
            else -> null
        }
        error?.let {
            monitor.failBatch(error)
        }
    }

    /**
     * Always returns true, so every error completes the pass. Interruptions are only logged here,
     * not reported to the monitor.
     */
    private fun handleRunError(e: Throwable): Boolean {
        if (e.isInterruption) {
            Logger.errorWith(TAG) { interruptedMessage() }
        } else {
            monitor.failBatch(e)
            Logger.errorWithCause(TAG, { unknownErrorMessage() }, e)
        }
        return true
    }

    private fun handleSaveFailure(
        items: List<SyveBexItem>, error: Throwable
    ): Completable {
        monitor.failBatch(error)
        Logger.errorWithCause(TAG, { saveFailedMessage() }, error)
        // Partial failure path: when the error names specific item ids, only those items are
        // marked failed and the rest of the page is marked processed, skipping the fatal check
        // below. Example: for items 10, 20, 30 with failed ids [20], item 20 is marked failed and
        // items 10 and 30 are marked processed.
        if (error is SAPIException) {
            val failedIds = error.extractFailedItemIds()
            if (failedIds != null && failedIds.isNotEmpty()) {
                val failedItems = items.filter { it.remoteId in failedIds }
                Logger.debugWith(TAG) { partialFailureMessage(failedItems) }
                val successItems = items - failedItems.toSet()
                Logger.debugWith(TAG) { partialSuccessMessage(successItems) }
                return setItemsProcessingFailed(failedItems, error).andThen(
                    setItemsAsProcessed(
                        successItems
                    )
                )
            }
        }
        // Without usable ids, a fatal error stops the pass, because the throw escapes
        // onErrorResumeNext and reaches handleRunError. Otherwise every item of the page is marked
        // failed.
        if (error.isFatal) {
            throw SyveBexInterruptedException()
        }
        return setItemsProcessingFailed(items, error)
    }

    /**
     * performBatch always emits a list, so an empty list here means every item of the page failed.
     */
    private fun saveSuccessfulTags(results: List<ItemTaggingSuccess>): Completable {
        Logger.info(TAG) { processedCountMessage(results) }

        if (results.isEmpty()) {
            Logger.info(TAG) { noTagsMessage() }
            return Completable.complete()
        }

        Logger.info(TAG) { savingTagsMessage() }

        val items = results.map { it.item }

        // Keyed by remote id; a repeated id keeps the tags of its last result.
        val tagsMap = mutableMapOf<Long, List<PictureTagInfo>>()
        for (success in results) {
            tagsMap[success.item.remoteId] = success.tags
        }

        // Items are marked processed only after the upload completes, and an upload error goes to
        // handleSaveFailure. setItemsAsProcessed swallows its own errors.
        return uploadTags(tagsMap).andThen(setItemsAsProcessed(items))
            .onErrorResumeNext { error ->
                handleSaveFailure(items, error)
            }
    }

    /**
     * True for the marker exception itself or for a CompositeException holding it, which is the
     * form it takes after being thrown from an operator callback.
     */
    private val Throwable.isInterruption: Boolean
        get() = when (this) {
            is SyveBexInterruptedException -> true
            is CompositeException -> exceptions.any { it is SyveBexInterruptedException }
            else -> false
        }

    /**
     * Narrower than isFatal: only these errors stop the pass during a thumbnail download. A
     * NotSupportedCallException counts only when isNotImplemented is set.
     */
    private fun isPermanentError(error: Throwable) = when (error) {
        is NotSupportedCallException -> error.isNotImplemented
        is ServiceUnavailableException -> true
        else -> false
    }

    /**
     * Applied to errors from the tag check and tag save calls. A SAPIException is fatal only for
     * the two listed codes, and an HttpErrorException only for status 413.
     */
    private val Throwable.isFatal: Boolean
        get() = when {
            this is SAPIException -> {
                code == "FTR-1001" || code == "FTR-1002"
            }

            this is NotSupportedCallException -> true
            this is ServiceUnavailableException -> true
            this is NotAuthorizedCallException -> true
            this is PaymentRequiredException -> true
            this is HttpErrorException && code == 413 -> true
            else -> false
        }

    /**
     * Reads ids only for code PIC-1000, from the first parameter, which is expected to be a map
     * whose IDS_PROPERTY_NAME entry is a list of Double values (20.0 becomes 20). A non-map
     * parameter or a non-Double element throws inside runCatching, is logged, and yields null. A
     * missing entry yields null without logging.
     */
    private fun SAPIException.extractFailedItemIds(): List<Long>? {
        return if (code == "PIC-1000" && parameters.isNotEmpty()) {
            runCatching {
                val parameter = parameters[0] as Map<*, *>
                val param = parameter[IDS_PROPERTY_NAME] as? List<*>
                param?.map { it as Double }?.map { it.toLong() }
            }.onFailure { error ->
                Logger.errorWithCause(
                    TAG,
                    { idsParseErrorMessage() }, error
                )
            }.getOrNull()
        } else {
            null
        }
    }

    /**
     * Items are tagged one at a time, in order. A failed item is marked failed and dropped, while
     * the successes are collected. The result is therefore a list, possibly empty, and only an
     * interruption turns it into an error.
     */
    private fun performBatch(items: List<SyveBexItem>): Maybe<List<ItemTaggingSuccess>> {
        Logger.info(TAG) { batchSizeMessage(items) }
        return Observable.fromIterable(items).concatMapSingle(::performSingleItem)
            .flatMapMaybe { result ->
                when (result) {
                    is ItemTaggingSuccess -> {
                        Logger.debugWith(TAG) { "Item tagging succeeded" }
                        Maybe.just(result)
                    }

                    is ItemTaggingFailure -> {
                        Logger.errorWithCause(TAG, { "Item tagging failed" }, result.error)
                        result.item.setItemProcessingFailed(result.error)
                            .andThen(Maybe.empty<ItemTaggingSuccess>())
                    }
                }
            }.toList().toMaybe()
    }

    /**
     * An empty thumbnail result becomes BitmapDownloadError and an empty recognition result
     * becomes TagsProcessingError, so each step either continues or fails. onErrorReturn then
     * turns every error except an interruption into an ItemTaggingFailure.
     */
    private fun performSingleItem(item: SyveBexItem): Single<ItemTaggingResult> {
        return Single.just(item)
            .map(::logTagging)
            .flatMap { remoteItem ->
                Logger.debugWith(TAG) { "Downloading bitmap for $remoteItem" }
                downloadBitmap(remoteItem).switchIfEmpty(
                    Single.error(BitmapDownloadError(remoteItem))
                )
            }
            .flatMap { bitmap ->
                Logger.debugWith(TAG) { "Computing tags for $item" }
                computeTags(bitmap).switchIfEmpty(Single.error(TagsProcessingError))
            }
            .map<ItemTaggingResult> { tags ->
                Logger.debugWith(TAG) { tagsSucceededMessage() }
                ItemTaggingSuccess(item, tags)
            }
            .onErrorReturn { error ->
                error.createItemFailure(item)
            }
    }

    /**
     * A failure to mark the item is reported and logged but still completes, so the batch goes on.
     */
    private fun SyveBexItem.setItemProcessingFailed(error: Throwable): Completable {
        return syveBexItemsRepository.markItemFailed(
            item = this, error = error
        ).onErrorComplete { err ->
            monitor.failBatch(err)
            Logger.errorWithCause(TAG, { "Failed to set item processing failed" }, err)
            true
        }
    }

    private fun setItemsAsProcessed(items: List<SyveBexItem>): Completable {
        return syveBexItemsRepository.enqueueItems(items).onErrorComplete { err ->
            monitor.failBatch(err)
            Logger.errorWithCause(TAG, { "Failed to set items as processed" }, err)
            true
        }
    }

    /**
     * Rethrowing inside onErrorReturn makes the interruption an error of the item stream again,
     * which ends performBatch and with it the whole pass.
     */
    private fun Throwable.createItemFailure(item: SyveBexItem): ItemTaggingResult = when {
        isInterruption -> {
            throw SyveBexInterruptedException()
        }

        else -> {
            monitor.failBatch(this)
            Logger.errorWithCause(TAG, { tagsFailedMessage() }, this)
            ItemTaggingFailure(item, this)
        }
    }

    private fun setItemsProcessingFailed(
        items: List<SyveBexItem>, error: Throwable

    ): Completable {
        // Marks are merged rather than run in sequence. An empty list completes at once, and
        // because each mark swallows its own errors, this never fails.
        return Observable.fromIterable(items).flatMapCompletable { item ->
            item.setItemProcessingFailed(error)
        }
    }

    private fun uploadTags(tagsInfo: Map<Long, List<PictureTagInfo>>): Completable =
        mediaClient.setPictureTagsBatch(tagsInfo)

    /**
     * Returns the same item so it can be used inside map.
     */
    private fun logTagging(item: SyveBexItem) = item.apply {
        Logger.debugWith(TAG) { taggingMessage(item) }
    }

    private fun mapToPictureTagInfo(tags: List<TagInfo>): List<PictureTagInfo> =
        tags.map { PictureTagInfo(it.translated, it.id) }

    /**
     * An empty queue becomes an empty Maybe, so no page is built.
     */
    private fun filterNonEmpty(values: List<SyveBexItem>): Maybe<List<SyveBexItem>> {
        Logger.info(TAG) { localItemsMessage(values) }
        return if (values.isEmpty()) {
            Logger.info(TAG) { noItemsMessage() }
            Maybe.empty()
        } else {
            Maybe.just(values)
        }
    }

    companion object {
        /**
         * Key read from the first SAPIException parameter in extractFailedItemIds.
         */
        private const val IDS_PROPERTY_NAME = "param"

        private fun interruptedMessage() = "Client tagging has been interrupted"
        private fun unknownErrorMessage() = "Unknown error in client tagging process"
        private fun saveFailedMessage() = "Failed to save tags on the server"
        private fun partialFailureMessage(items: List<SyveBexItem>) =
            "Only some items failed: $items"

        private fun partialSuccessMessage(successItems: List<SyveBexItem>) =
            "Others succeeded: $successItems"

        private fun processedCountMessage(results: List<ItemTaggingSuccess>) =
            "Items properly processed: ${results.size}"

        private fun noTagsMessage() = "No tags to save"
        private fun savingTagsMessage() = "Saving tags on server"
        private fun idsParseErrorMessage() =
            "Failed to retrieve items ids from SAPIException params"

        private fun batchSizeMessage(items: List<SyveBexItem>) =
            "Performing batch items tagging: ${items.size}"

        private fun tagsSucceededMessage() = "Tags computing succeeded"

        private fun tagsFailedMessage() = "Tags computing failed"

        private fun alreadyTaggedMessage(filteredItems: List<SyveBexItem>) =
            "Already tagged items: ${filteredItems.size}"

        private fun remainingItemsMessage(toTag: List<SyveBexItem>) =
            "Remaining items to tag: ${toTag.size}"

        private fun unauthenticatedMessage() = "User not authenticated"
        private fun noItemsMessage() = "No items to tag"
        private fun noItemsToTagMessage() = "No items to tag"
        private fun taggingMessage(item: SyveBexItem) = "Tagging $item"
        private fun localItemsMessage(values: List<SyveBexItem>) =
            "Local items to tag: ${values.size}"

        private const val TAG = "ClientBatchTaggingWorkerLogic"
    }
}

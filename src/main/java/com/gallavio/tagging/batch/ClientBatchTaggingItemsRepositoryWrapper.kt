/*
 * Adapts a tagging items repository into a queue, picking items by the batch size and failure
 * limit read from customization. When customization is enabled, reads and failure counts are
 * filtered by the opt-in date, and a missing date fails the Single with a
 * ClientBatchTaggingException. Otherwise the repository's plain next-items and failed-items
 * queries are used. Enqueue, pending counts and failure marking pass straight through to the
 * repository.
 */
package com.gallavio.tagging.batch

import app.syvebex.SyveBexCustomization2
import app.syvebex.SyveBexItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class ClientBatchTaggingItemsRepositoryWrapper(
    private val repository: TaggingItemsRepository,
    private val optInDateConstraint: BatchTaggingTimestamps,
    private val syveBexCustomization: SyveBexCustomization2
) : TaggingItemsQueue {

    /**
     * This and the next two values are read once, on first use, so this instance never sees later
     * customization changes.
     */
    private val useOptInDateConstraint by lazy { syveBexCustomization.isEnabledNow() }
    private val maxTagsPerBgSession by lazy { syveBexCustomization.batchSize }
    private val maxFailuresCountPerItem by lazy { syveBexCustomization.maxFailures }

    override fun enqueueItems(items: List<SyveBexItem>): Completable {
        return repository.saveItems(items)
    }

    override fun countQueuedItems(): Single<Int> {
        return repository.countPendingItems()
    }

    override fun markItemFailed(item: SyveBexItem, error: Throwable): Completable {
        return repository.markItemFailed(item, error)
    }

    override fun getQueuedItems(): Single<List<SyveBexItem>> {
        return if (useOptInDateConstraint) {
            // An empty date becomes an error instead of an empty list, so callers can tell a
            // missing opt-in date from having no items.
            optInDateConstraint.getDate()
                .switchIfEmpty(Single.error(ClientBatchTaggingException("Opt-in date constraint not available")))
                .flatMap { optInDate ->
                    repository.getItemsForRetry(maxTagsPerBgSession, maxFailuresCountPerItem, optInDate)
                }
        } else {
            repository.getNextItems(maxTagsPerBgSession, maxFailuresCountPerItem)
        }
    }

    override fun countAllFailed(): Single<Int> {
        return if (useOptInDateConstraint) {
            optInDateConstraint.getDate()
                .switchIfEmpty(Single.error(ClientBatchTaggingException("Opt-in date constraint not available")))
                .flatMap { optInDate ->
                    repository.countRetryItems(maxFailuresCountPerItem, optInDate)
                }
        } else {
            // Without the opt-in date, failed items are counted only against the per-item failure
            // limit.
            repository.countFailedItems(maxFailuresCountPerItem)
        }
    }
}

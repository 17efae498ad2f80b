/*
 * Polls one uploaded record's validation status, blocking the caller until the status clears, the
 * timeout ends the loop or cancel stops it. handle pauses the record's transfer entry before each
 * wait and keeps the polling coroutine in job so cancel can reach it. If validation is unfinished,
 * handle passes the source id to the listener so validation runs again later.
 */
package com.gallavio.transfer.upload

import com.gallavio.client.controller.IndexListener
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.ItemValidationTask
import com.gallavio.client.storage.Record
import com.gallavio.util.AppLogger
import app.dialog.PlatformLocator
import app.mediametadata.MediaMetadataUtils
import app.plugins.SyncSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import transfer.TransferManager

class SingleContentValidation internal constructor(
    private val contentValidation: ItemValidationTask,
    private val uploadsMonitor: TransferManager<ItemInfo>,
    private val contentValidationScheduler: IndexListener,
    private val pollingIntervalMillis: Long,
    private val pollingTimeoutMillis: Long
) : ContentValidationHandler {

    /**
     * Written by handle while it blocks its thread and read by cancel from another thread, hence
     * volatile.
     */
    @Volatile
    private var job: Job? = null

    /**
     * Defaults poll every 5000 ms and stop after 60000 ms, so at most twelve 5-second waits fit,
     * ignoring time spent validating.
     */
    constructor(contentValidation: ItemValidationTask) : this(
        contentValidation,
        TransferManager.getInstance(),
        PlatformLocator.getNotificationsService(),
        5000,
        60000
    )

    override fun handle(item: Record, refreshablePlugin: SyncSource) {
        try {
            if (canValidate(item)) {
                AppLogger.info("SingleContentValidation") { "Handling content validation for item ${getItemId(item)} from ${refreshablePlugin.label}" }
                // Only a completed poll sets this false, so a timeout or cancel leaves it true and
                // leads to a retry below.
                var validating = true
                // Timeout throws a cancellation exception, which ends only the launched job, so
                // runBlocking returns normally.
                runBlocking {
                    job = launch {
                        withTimeout(pollingTimeoutMillis) {
                            if (validating && isActive) {
                                postUpload(item, refreshablePlugin)
                                delay(pollingIntervalMillis)
                                while (true) {
                                    AppLogger.info("SingleContentValidation") { "Updating content validation status" }
                                    // True means still validating; a guid that does not parse as a
                                    // Long throws into the catch below.
                                    validating = contentValidation.validateSingleItem(parseItemGuid(item))
                                    if (!validating || !isActive) {
                                        break
                                    }
                                    postUpload(item, refreshablePlugin)
                                    delay(pollingIntervalMillis)
                                }
                            }
                        }
                    }
                }

                if (validating) {
                    if (job?.isCancelled == true) {
                        AppLogger.info("SingleContentValidation") { "Content validation cancelled" }
                    }
                    AppLogger.info("SingleContentValidation") { "Item is still validating. Triggering delayed content validation" }

                    contentValidationScheduler.onIndex(refreshablePlugin.id) //If item is still validating when timeout happens, re-trigger delayed validation
                } else AppLogger.info("SingleContentValidation") { "Content validation done" }
            }
        } catch (th: Throwable) {
            // Every failure, including the cast and parse in the helpers, is logged here and not
            // rethrown.
            AppLogger.errorWithCause("SingleContentValidation", { "Failed to handle content validation" }, th)
        }
    }

    override fun cancel() {
        // Ends the loop at the next delay or isActive check; handle then finds validating still
        // true and reschedules.
        job?.cancel()
    }

    private fun parseItemGuid(item: Record) = MediaMetadataUtils.getGuid(item).toLong()

    private fun getItemId(item: Record) = item.itemId() as Long

    private fun postUpload(item: Record, refreshablePlugin: SyncSource) {
        uploadsMonitor.pause(ItemInfo.of(getItemId(item), refreshablePlugin))
    }

    /**
     * Records failing this status check are skipped without logging.
     */
    private fun canValidate(item: Record) = MediaMetadataUtils.isUploadStatusFourOrEight(item)

    companion object
}

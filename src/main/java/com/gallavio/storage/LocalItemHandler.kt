/*
 * Turns files or content uris into local items and sorts each one as valid, twin, unsupported or
 * oversize. Valid items are written into the plugin's metadata table, and one pending upload is
 * queued per written record. A public import call hands its inputs to importItems2, which resolves
 * each input to a LocalItem, groups the items in chunks of bufferSize and runs each chunk through
 * processItem. Valid items go on through resolveTuples and processValidItems, while the others map
 * straight to an ImportResult. The metadata table is opened lazily and shared by all imports, and
 * the enabled flag decides whether unknown items may become new records.
 */
package com.gallavio.storage

import android.content.Context
import android.net.Uri
import analytics.AnalyticsManager
import com.gallavio.android.UriResolver
import com.gallavio.client.controller.Controller
import com.gallavio.storage.audio.AudioMetadataProviderImpl
import com.gallavio.storage.picture.ExifInterfaceProviderImpl
import com.gallavio.storage.video.DefaultVideoDurationProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import com.gallavio.transfer.upload.PendingUpload
import com.gallavio.transfer.upload.PendingUploadFactory
import com.gallavio.transfer.upload.PendingUploadRepository
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.kotlin.toObservable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import app.mediametadata.MediaMetadataUtils
import analytics.Analytics2
import app.plugins.SyncSource
import reporting.ImportReporter

/**
 * Imports local items (files or uris) into the metadata table of the refreshable plugin
 * and enqueues the pending uploads for the imported items.
 */
class LocalItemHandler (private val localItemFactory: LocalItemSource,
                        private val refreshablePlugin: SyncSource,
                        private val pendingUploadRepository: PendingUploadRepository,
                        private val localItemValidator: (LocalItem) -> Boolean,
                        private val maxAllowedSize: Long,
                        private val bufferSize: Int,
                        private val monitor: Analytics2 ) {

    private val tag = LocalItemHandler::class.java.simpleName

    /**
     * One result per item that was resolved and classified; OverSize carries the limit that was
     * exceeded and GenericError the failure that ended its chunk.
     */
    sealed class ImportResult(private val description: String) {
        data class Success(val pendingUpload: PendingUpload): ImportResult("Item imported")
        object TwinDetected: ImportResult("Twin detected")
        data class GenericError(val throwable: Throwable): ImportResult("Generic error")
        object NotSupported : ImportResult("Item is not supported")
        data class OverSize(val maxAllowedSize: Long): ImportResult("Item is greater than max allowed size")
    }

    /**
     * Classification made in processItem, which decides which of the four merged branches an item
     * takes.
     */
    sealed class ValidatedItem {
        data class ValidItem(val localItem: LocalItem) : ValidatedItem()
        data class TwinItem(val localItem: LocalItem) : ValidatedItem()
        data class NotSupportedItem(val localItem: LocalItem) : ValidatedItem()
        data class OverSizeItem(val localItem: LocalItem) : ValidatedItem()
    }

    /**
     * Kind of operation to perform
     */
    enum class OperationType {
        Auto,
        Manual,
        Forced,
        LowPriority;

        /**
         * Manual and Forced both count as manual for the import report; Auto and LowPriority do
         * not.
         */
        fun isManual() = this == Manual || this == Forced
    }

    private val importReporter: ImportReporter by lazy {
        ImportReporter(monitor)
    }
    // Identifier for refreshablePlugin
    private val refreshableId by lazy {
        refreshablePlugin.getId()
    }

    /**
     * Opened on the first access from processing code and then shared by every later import on
     * this instance.
     */
    private val metadata: Table by lazy {
        refreshablePlugin.getTable().also { it.open() }
    }

    /**
     * Only gates the creation of new records in resolveTuples; items matching an existing record
     * are still updated while this is false.
     */
    private var enabled = true

    /**
     * Lookup used by resolveTuples to find an existing record for an item; it defaults to the
     * item's createTuple and, being a public var, can be replaced by callers.
     */
    var localItemTupleRetrieval: (LocalItem, Table) -> Record? = { localItem, table -> localItem.createTuple(table) }

    /**
     * It needs the context to retrieve the reference to the pending upload repository.
     *
     * @param refreshablePlugin The plugin for retrieving the LocalItemTable
     * @param context The android context
     */
    constructor(refreshablePlugin: SyncSource, context: Context) : this(
            LocalItemFactory(
                    UriResolver.create(context),
                    ExifInterfaceProviderImpl(UriResolver.create(context)),
                    DefaultVideoDurationProvider(),
                    AudioMetadataProviderImpl(),
                    FirebaseCrashlytics.getInstance()),
            refreshablePlugin,
            PendingUploadRepository.getInstance(context),
            getDefaultValidator(),
            Controller.getInstance().getCustomization().getMaxFileSizeForLocalItems(),
            100,
            AnalyticsManager.monitor
    )

    /**
     * Tells whether this instance accepts new items
     */
    fun isEnabled() = enabled

    /**
     * Sets the enable/disable flag for this instance.
     * When enabled it accepts new items
     *
     * @param enabled
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }



    private fun createManualUpload2(tuple: Record, refreshableId: Int, forced: Boolean) = PendingUploadFactory.createForcedUpload(tuple, refreshableId,forced)
    private fun createAutoUpload2(tuple: Record, refreshableId: Int) = PendingUploadFactory.createPendingUpload(tuple, refreshableId)
    private fun createLowPriorityUpload2(tuple: Record, refreshableId: Int) = PendingUploadFactory.createManualUpload(tuple, refreshableId)

    /**
     * Picks the factory call from the operation type; Manual and Forced share one helper and
     * differ only in the forced flag passed on.
     */
    private fun createUploadForType(tuple: Record,refreshablePluginId: Int, operationType: OperationType) : PendingUpload
            = when (operationType) {
        OperationType.Auto -> createAutoUpload2(tuple, refreshablePluginId)
        OperationType.Manual -> createManualUpload2(tuple, refreshablePluginId, false)
        OperationType.Forced -> createManualUpload2(tuple, refreshablePluginId, true)
        OperationType.LowPriority -> createLowPriorityUpload2(tuple, refreshablePluginId)
    }

    /**
     * Skips the repository call when nothing was produced, for example when every valid item in a
     * chunk matched an unchanged record.
     */
    private fun enqueueUploads(pendingUploads: List<PendingUpload>) {
        if (pendingUploads.isNotEmpty()) { pendingUploadRepository.insertAll(pendingUploads) }
    }

    private fun retrieveTuple(localItem: LocalItem, table: Table) : Record? {
        return localItemTupleRetrieval(localItem, table)
    }

    /**
     * Matches only when both the name and size columns equal the item's, so a renamed copy or a
     * same-named file of another size is not found.
     */
    private fun findTupleByNameAndSize(localItem: LocalItem, table: Table) : Record? =
            MediaMetadataUtils.findItemByFields(arrayOf("name", "size"), arrayOf(localItem.getName(), localItem.getSize()), table)

    private fun tupleExists(localItem: LocalItem, table: Table) : Boolean
            = findTupleByNameAndSize(localItem, table) != null

    private fun isTupleChanged(localItem: LocalItem, table: Table) : Boolean {
        val tuple = localItem.createTuple(table)
        return tuple != null && localItem.hasChanged(tuple).not()
    }

    private fun isInvalid(localItem: LocalItem) : Boolean
            = !localItemValidator(localItem)

    /**
     * Strictly greater: with a limit of 1000 bytes, an item of exactly 1000 bytes passes and one
     * of 1001 bytes is OverSize.
     */
    private fun isOversize(localItem: LocalItem, maxAllowedSize: Long) : Boolean
            = localItem.getSize() > maxAllowedSize

    companion object {
        private val DefaultTransformer : (Record) -> Unit = {}

        @JvmStatic
        fun getDefaultTransformer() = DefaultTransformer
        /**
         * Rejects empty items and names starting with a dot or tilde, so ".hidden.jpg",
         * "~draft.doc" or any zero-byte file become NotSupported.
         */
        fun getDefaultValidator(): (LocalItem) -> Boolean
            = {  item ->
                    item.getSize() > 0
                    && !item.getName().startsWith('.')
                    && !item.getName().startsWith('~')
              }
    }

    /**
     * Wraps the single file in a list, runs the batch path and returns the first result of that
     * batch.
     */
    fun importFile(file: File, opType: OperationType, tupleTransformer: (Record) -> Unit): Single<ImportResult>
            = importItems2(listOf(file), opType, tupleTransformer) { localItemFactory.from(it as File, refreshablePlugin) }.map { it.first() }

    fun importFiles(files: List<File>, opType: OperationType, tupleTransformer: (Record) -> Unit = DefaultTransformer): Single<List<ImportResult>>
            = importItems2(files, opType, tupleTransformer) { localItemFactory.from(it as File, refreshablePlugin) }

    /**
     * Same as importFile, but resolves the item through the factory's uri path.
     */
    fun importUri(uri: Uri, opType: OperationType, tupleTransformer: (Record) -> Unit) : Single<ImportResult>
            = importItems2(listOf(uri), opType, tupleTransformer) { localItemFactory.fromUri(it as Uri, refreshablePlugin ) }.map { it.first() }

    fun importUris(uris: List<Uri>, opType: OperationType, tupleTransformer: (Record) -> Unit = DefaultTransformer): Single<List<ImportResult>>
            = importItems2(uris, opType, tupleTransformer) { localItemFactory.fromUri(it as Uri, refreshablePlugin) }

    /**
     * Inputs that the provider fails to resolve are dropped by onErrorComplete rather than
     * reported, so the returned list can be shorter than items. With bufferSize 100 and 250
     * resolved items, processing runs in chunks of 100, 100 and 50, each with its own table
     * batches. The whole chain is subscribed on the io scheduler, and toList emits only after
     * every chunk has finished.
     */
    private fun importItems2(items: List<Any>, operationType: OperationType, tupleTransformer: (Record) -> Unit,
                             localItemProvider: (Any) -> Single<LocalItem>): Single<List<ImportResult>> {
        val uri = items.toObservable()
        return uri.flatMapMaybe { item -> localItemProvider(item).toMaybe().onErrorComplete() }
            .buffer(bufferSize)
            .flatMap { list -> list.toObservable().compose(createItemProcessor(tupleTransformer, operationType)) }
            .subscribeOn(Schedulers.io())
            .doOnComplete {
                // Runs once, after all chunks complete, with the manual flag taken from the
                // operation type.
                importReporter.reportImport(operationType.isManual(), refreshablePlugin)
            }
            .toList()
    }

    private fun createItemProcessor(tupleTransformer: (Record) -> Unit, operationType: OperationType)
            = ObservableTransformer<LocalItem, ImportResult> { upstream -> processItem(upstream, tupleTransformer, operationType) }

    /**
     * The publish step shares one classification pass among the four ofType branches, so each item
     * is checked only once. The twin test comes first, so an invalid or oversize twin still yields
     * TwinDetected. Results follow branch timing rather than input order, because Success results
     * are emitted only after the whole chunk has been collected. An error replaces the rest of the
     * chunk with a single GenericError.
     */
    private fun processItem(localItem: Observable<LocalItem>, tupleTransformer: (Record) -> Unit, operationType: OperationType) =
            localItem.map { item ->
                        when {
                            tupleExists(item, metadata) || isTupleChanged(item, metadata) -> ValidatedItem.TwinItem(item)
                            isInvalid(item) -> ValidatedItem.NotSupportedItem(item)
                            isOversize(item, maxAllowedSize) ->  ValidatedItem.OverSizeItem(item)
                            else -> ValidatedItem.ValidItem(item)
                        }
            }.publish {
                Observable.merge(
                        it.ofType(ValidatedItem.ValidItem::class.java).compose(createValidItemProcessor(tupleTransformer, operationType)),
                        it.ofType(ValidatedItem.TwinItem::class.java).map { ImportResult.TwinDetected },
                        it.ofType(ValidatedItem.NotSupportedItem::class.java).map { ImportResult.NotSupported },
                        it.ofType(ValidatedItem.OverSizeItem::class.java).map { ImportResult.OverSize(maxAllowedSize) }
                )
            }.onErrorReturn { ImportResult.GenericError(it) }


    private fun createValidItemProcessor(tupleTransformer: (Record) -> Unit, operationType: OperationType)
        = ObservableTransformer<ValidatedItem.ValidItem, ImportResult> { upstream -> processValidItems(upstream, tupleTransformer, operationType) }

    /**
     * Gathers the chunk's valid items into one batch of table changes and applies it. It then runs
     * tupleTransformer on every resulting record and writes all of them again as updates, so edits
     * made by the transformer are stored. Uploads are built and queued only after both batches
     * succeed, one per record, and are then emitted as Success. An item that matched an unchanged
     * record yields no change, so it gets no result at all.
     */
    private fun processValidItems(items: Observable<ValidatedItem.ValidItem>, tupleTransformer: (Record) -> Unit, operationType: OperationType): Observable<ImportResult> {
        return items
                .map { it.localItem }
                .compose(createTupleOperation())
                .toList()
                .map {
                    metadata.applyBatch(it)
                    it.map { it.record }
                }
                .map {
                    it.forEach { tupleTransformer(it) }
                    val updateOperations = it.map { newUpdateOperation(it, metadata) }
                    metadata.applyBatch(updateOperations)
                    it
                }
                .flatMap { records ->
                    Observable.fromIterable(records)
                            .map { createUploadForType(it, refreshableId, operationType) }
                            .map { ImportResult.Success(it) }
                            .toList()
                }
                .flatMapObservable {
                    enqueueUploads(it.map { it.pendingUpload })
                    it.toObservable()
                }
    }

    private fun createTupleOperation(): ObservableTransformer<LocalItem, Table.TableChange>
        =  ObservableTransformer { resolveTuples(it) }

    /**
     * When an existing record is found, it is repopulated and updated only if hasChanged reports a
     * difference; otherwise the item is dropped with a log line. When no record is found, a new
     * one is populated and inserted only while the handler is enabled.
     */
    private fun resolveTuples(localItems: Observable<LocalItem>) =
            localItems.flatMap { localItem ->
                val foundTuple = retrieveTuple(localItem, metadata)
                if(foundTuple != null) {
                    Observable.just(localItem)
                        .flatMap {
                            if (it.hasChanged(foundTuple)) {
                                it.populateTuple(foundTuple, isNew = false)
                                Observable.just(foundTuple)
                            }
                            else {
                                Logger.info(tag) { "Tuple found but not updated" }
                                Observable.empty<Record>()
                            }
                        }
                        .map { newUpdateOperation(it, metadata) }
                }
                else if(isEnabled()) {
                    // The new record comes from the shared table and is filled with isNew set to
                    // true before being wrapped as an insert change.
                    Observable.just(localItem).map { val tuple = metadata.newRecord()
                        it.populateTuple(tuple, isNew = true)
                        tuple
                    }
                    .map { newInsertOperation(it, metadata) }
                }
                else {
                    Logger.info(tag) { "Tuple not found and new items not supported" }
                    Observable.empty<Table.TableChange>()
                }
            }

    /**
     * Wraps the record in a change for applyBatch; processValidItems reads the record back from
     * each change after the batch is applied.
     */
    private fun newInsertOperation(tuple: Record, table: Table): Table.TableChange {
        return table.TableChange(0, tuple)
    }

    /**
     * Also used directly in processValidItems to rewrite every record after tupleTransformer has
     * run.
     */
    private fun newUpdateOperation(tuple: Record, table: Table): Table.TableChange {
        return table.TableChange(1, tuple)
    }
}

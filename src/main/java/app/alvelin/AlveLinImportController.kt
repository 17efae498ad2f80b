/*
 * Imports an AlveLin into the gallery metadata and emits the local item id as a Maybe<Long>. The
 * pipeline takes the stored AlveLin, or loads one through remoteGenerator when none is stored.
 * additionalImportSteps then picks one of four branches: an AlveLin of origin "omh" only has its
 * existing id looked up, a local one has its image file imported, a remote one is fetched and
 * inserted when displayManager has pending actions, and any other case ends empty. Errors are
 * logged, shown as a message and swallowed, so callers only ever see a value or an empty
 * completion. MetadataTable hides how items are inserted and found, and RefreshableMetadataTable
 * backs it with the table of one sync source.
 */
package app.alvelin

import app.display.ScreenNavigator
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import app.plugins.SourceManager
import app.plugins.SyncSource
import com.gallavio.client.controller.Controller
import com.gallavio.media.model.Item
import com.gallavio.alvelin.FeatureUsageObserver
import com.gallavio.alvelin.ImageImporter
import com.gallavio.alvelin.AlveLin
import com.gallavio.alvelin.AlveLinImporter
import com.gallavio.alvelin.AlveLinLoader2
import com.gallavio.alvelin.toAlveLin
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import media.plugin.MediaTypePluginManager
import alvelin.interactor.AlveLinInteractor

class AlveLinImportController(
    private val displayManager: ScreenNavigator,
    private val localization: MessageResolver,
    private val metadataTable: MetadataTable,
    private val alveLinManager: AlveLinInteractor,
    private val importGenerator: AlveLinImporter,
    private val remoteGenerator: AlveLinLoader2,
    private val imageImporter: ImageImporter,
    private val featureUsageObserver: FeatureUsageObserver
    ){

    /**
     * Only the already-imported message is suppressed here, both for the "omh" branch and for
     * LocalPictureAlreadyImported errors; the in-progress and generic error messages still appear.
     */
    fun importAlveLinSilently(): Maybe<Long> {

        return importAlveLinInternal(showMessageIfAlreadyImported = false)
    }

    fun importAlveLinWithMessages(): Maybe<Long> {
        return importAlveLinInternal(showMessageIfAlreadyImported= true)
    }

    /**
     * doOnError has to come before onErrorComplete, or it would never see the error; after it
     * every failure becomes an empty completion, and the whole chain is subscribed on the io
     * scheduler.
     */
    private fun importAlveLinInternal(showMessageIfAlreadyImported: Boolean): Maybe<Long> {

        return alveLinManager.getStoredAlveLin()
            .switchIfEmpty(remoteGenerator.loadAlveLin())
            .flatMap { it.additionalImportSteps(showMessageIfAlreadyImported) }
            .doOnError { handleImportError(it, showMessageIfAlreadyImported = showMessageIfAlreadyImported) }
            .onErrorComplete()
            .subscribeOn(Schedulers.io())
    }

    /**
     * The order of the branches matters: the origin check comes first, so an AlveLin of origin
     * "omh" is never imported again, even when it is also local.
     */
    private fun AlveLin.additionalImportSteps(showMessageIfAlreadyImported: Boolean): Maybe<Long> {

        return when {
            hasOmhOrigin() -> {
                Logger.info("AlveLinImportController") { "Pic of the day already exists in the DL of the user" }

                alveLinManager.updateAlveLin(this)

                if (showMessageIfAlreadyImported) {
                    showAlreadyImportedMessage()
                }

                // A local AlveLin uses provider.id directly; otherwise the guid is converted to
                // Long and looked up, e.g. guid 42 maps to whatever findItemByGuid(42) returns. A
                // null at any step yields an empty Maybe.
                val id: Number? = when {
                    isLocal() -> provider.id
                    else -> provider.guid?.toLong()?.let { metadataTable.findItemByGuid(it) }
                }
                id?.toLong()?.let { Maybe.just(it) } ?: Maybe.empty()
            }

            isLocal() -> {
                showImportInProgressMessage()
                importLocalAlveLin(this)
            }
            // Without pending actions the remote import is not attempted, and the result is only a
            // log line and an empty Maybe.
            displayManager.hasPendingActions() -> {
                showImportInProgressMessage()
                importRemoteAlveLin()
            }
            else -> {
                Logger.info("AlveLinImportController") { "No connection: cannot import the pic of the day" }
                Maybe.empty()
            }
        }
    }

    private fun AlveLin.hasOmhOrigin(): Boolean {
        return this.origin == "omh"
    }

    private fun showAlreadyImportedMessage() {
        displayManager.showMessage(localization.getString("pic_of_the_day_already_imported"))
    }

    /**
     * The saved file and the dateTaken go to the image importer. The AlveLin is stored, and
     * feature usage is emitted, only after the importer emits an id; an empty import skips both.
     */
    private fun importLocalAlveLin(alveLin: AlveLin): Maybe<Long> {
        return alveLinManager.saveImageFile(alveLin)
            .flatMapMaybe { imageImporter.importImageFile(it, alveLin.dateTaken) }
            .map { alveLinManager.updateAlveLin(alveLin); it }
            .doOnSuccess { updateFeatureUsage() }
    }

    /**
     * Only the error itself and its direct cause are checked, so a LocalPictureAlreadyImported
     * nested deeper is reported as a generic import error.
     */
    private fun handleImportError(error: Throwable, showMessageIfAlreadyImported: Boolean) {
        Logger.error("AlveLinImportController", { "Error during pic of the day import" }, error)

        if (error is ImageImporter.LocalPictureAlreadyImported || error.cause is ImageImporter.LocalPictureAlreadyImported) {
            if (showMessageIfAlreadyImported) {
                showAlreadyImportedMessage()
            }
        } else {
            displayManager.showMessage(localization.getString("pic_of_the_day_import_error"))
        }
    }

    private fun showImportInProgressMessage() {
        displayManager.showMessage(localization.getString("pic_of_the_day_import_in_progress"))
    }

    /**
     * The AlveLin built from the item is stored before the metadata insert, so it stays updated
     * even if insertItemIntoMetadata throws.
     */
    private fun importRemoteAlveLin(): Maybe<Long> {

        return importGenerator.getAlveLinItem()
            .map { item ->
                alveLinManager.updateAlveLin(item.toAlveLin())
                item
            }
            .map { item -> insertItemIntoMetadata(item) }
            .doOnSuccess { updateFeatureUsage() }
    }

    private fun insertItemIntoMetadata(item: Item): Long {
        return metadataTable.insertItem(item)
    }

    private fun updateFeatureUsage() {
        // Called only from the successful local and remote import paths, never from the "omh"
        // branch.
        featureUsageObserver.emitFeature(1)
    }

    /**
     * findItemByGuid returns null when nothing matches, which additionalImportSteps turns into an
     * empty Maybe.
     */
    interface MetadataTable {
        fun insertItem(item: Item): Long
        fun findItemByGuid(guid: Long): Long?
    }

    /**
     * Every call fetches sync source 2048 from the manager again instead of caching it.
     */
    class RefreshableMetadataTable(private val refreshablePluginManager: SourceManager): MetadataTable {

        private fun getGalleryPlugin(): SyncSource {
            return refreshablePluginManager.getSyncSourceById(2048)
        }

        /**
         * A fresh record is filled by a source created for the item's media type and then
         * inserted. The id is read only after insertRecord, and the cast throws ClassCastException
         * if the id is not a Long.
         */
        override fun insertItem(item: Item): Long {
            val table = getGalleryPlugin().table
            val record = table.newRecord()
            val source = MediaTypePluginManager.createSource(item.mediatype.value, null, Controller.getInstance().messageHelper)
            source.handleItem(record, item)
            table.insertRecord(record)
            val id = record.id as Long

            return id
        }

        override fun findItemByGuid(guid: Long): Long? {
            // The numeric guid is passed on as its decimal string.
            return MediaMetadataUtils.getIdByGuid(guid.toString(), getGalleryPlugin().table)
        }
    }
}

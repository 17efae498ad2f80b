/*
 * Deletes media items whose origin is a tracked external service that is no longer offered.
 * handleDroppedServices compares the fixed tracked list with the non-deprecated services it is
 * given and skips names already flagged in the store. It flags each remaining name, then deletes
 * its rows from the table of every active sync source. The store flag, keyed
 * external_service_dropped_<name>, makes the handling happen once per service, even if the service
 * reappears later.
 */
package app.dropped

import android.database.Cursor
import app.plugins.SourceManager
import app.plugins.SyncSource
import app.store.BaseStore
import com.gallavio.client.controller.Controller
import com.gallavio.client.storage.Table
import com.gallavio.client.storage.TableFilter
import com.gallavio.util.Logger

class DroppedServicesHandler(
    private val refreshablePluginManager: SourceManager,
    private val store: BaseStore) {

    // Uses the plugin manager and the store of the controller
    constructor() : this(
        Controller.getInstance().taskQueue,
        Controller.getInstance().plugin
    )

    /**
     * The List operations are eager, so every dropped service is flagged before any table is
     * touched. If a deletion then throws, that service will not be retried. For example, when
     * "dropbox" is missing from newServices or is deprecated and not yet flagged, it is flagged
     * and purged.
     */
    fun handleDroppedServices(newServices: List<ExternalService>) {

        // Find the dropped services First
        findDroppedServices(newServices)
            .filter { !isServiceDropped(it) } // Filtering the dropped services that are already processed
            .onEach { droppedService ->
                Logger.info("DroppedServicesHandler") { handlingDroppedMessage(droppedService) }
                markServiceDropped(droppedService)
            }
            .flatMap { droppedService ->
                getMediaTables().map { metadata ->
                    if (metadata.hasItemsFromService(droppedService)) {
                        Logger.info("DroppedServicesHandler") { deletingItemsMessage(droppedService, metadata) }
                        metadata.removeServiceItems(droppedService)
                    }
                }
            }
    }

    private fun findDroppedServices(availableServices: List<ExternalService>): List<String> {
        // Deprecated services count as absent, and names are compared by exact string equality.
        return tracked_services.filter { service -> !availableServices
                    .filter { !it.isDeprecated }
                    .map { it.serviceName }
                    .contains(service) }
    }


    private fun Table.hasItemsFromService(service: String): Boolean {
        // The cursor is closed by use, and a null cursor counts as having no items.
        return queryOriginCursor(service)?.use { it.count > 0 } ?: false
    }

    private fun Table.removeServiceItems(service: String) {
        deleteItemsByOrigin(service)
    }

    private fun handlingDroppedMessage(droppedService: String) =
        "Handling dropped service: $droppedService"

    private fun deletingItemsMessage(droppedService: String, metadata: Table) =
        "Deleting $droppedService items from ${metadata.name}"

    /**
     * The table is opened first, then a filter on the origin column with the service name drives
     * deleteWhere.
     */
    private fun Table.deleteItemsByOrigin(origin: String) {
        open()
        val filter = TableFilter().apply {
            addCondition(getColumnIndex("origin"), false, 0, origin)
        }
        deleteWhere(filter)
    }

    private fun getMediaTables(): List<Table> {
        return getMediaRefreshablePlugins().map { it.table }
    }

    private fun getMediaRefreshablePlugins(): List<SyncSource> {
        return refreshablePluginManager.activeSourceList
    }

    private fun isServiceDropped(service: String): Boolean {
        // The default false makes a service that was never seen count as not yet handled.
        return store.getOrDefault(serviceDropped(service), Boolean::class.java, false)
    }

    private fun Table.queryOriginCursor(service: String): Cursor? {
        open()
        // The as? cast gives null when the result is not a Cursor.
        return searchRecordsAsObject(
            null, null, "origin = ?",
            arrayOf(service), null, null, null, null, "1", false
        ) as? Cursor
    }

    private fun markServiceDropped(service: String) {
        store.put(serviceDropped(service), true)
    }

    private fun serviceDropped(service: String): String =
        "external_service_dropped_${service}"


    /**
     * Only names in this list can ever be detected as dropped.
     */
    companion object {
        // List of the services already tracked that will not be handled again once they are dropped
        private val tracked_services= listOf(
            "dropbox"
        )
    }
}

/*
 * Ensures the metadata tables of three sources, looked up by numeric id, each carry two long
 * columns, client_tagging_processed and client_tagging_failures_count, both defaulting to 0.
 * needsUpgrade does this work itself and then always returns true. Each column is first probed
 * with a filtered query, and it is added inside a batch only when that query throws. Failures to
 * add a column are recorded as non-fatal, and the batch is always ended.
 */
package com.gallavio.client.upgrade.easy

import com.gallavio.client.controller.Controller
import sqlite.SqliteTable as SQLTable
import com.gallavio.client.storage.Table
import com.gallavio.client.storage.TableFilter
import com.gallavio.util.NonFatalError

class FixSyveBexMetadataColumnsUpgrader: Upgrader {

    private val gallery by lazy { refreshablePluginManager.getSourceById(2048) }
    private val music by lazy { refreshablePluginManager.getSourceById(512) }
    private val docs by lazy { refreshablePluginManager.getSourceById(256) }

    /**
     * The sources are resolved lazily from the controller's task queue, so the controller is only
     * reached on first use.
     */
    private val refreshablePluginManager by lazy {
        Controller.getInstance().taskQueue
    }

    // A failing query on the column means it is missing, so it gets added
    private fun addColumnIfMissing(table: Table, column: String, type: String, defaultValue: String) {
        try {
            table.queryFiltered(
                TableFilter().apply { setColumns(arrayOf(column)) }
            )?.use { cursor ->
                cursor.count
            }
        } catch (t: Throwable) {
            addColumn(table as SQLTable, column, type, defaultValue)
        }
    }

    private fun addColumn(table: SQLTable, column: String, type: String, defaultValue: String) {
        try {
            table.open()
            table.beginBatch()
            table.addColumn(column, type, defaultValue)
            table.commitBatch()
        } catch (t: Throwable) {
            NonFatalError.create(
                "FixSyveBexMetadataColumnsUpgrader",
                "add $column column to ${table.name}"
            )
                .recordException(t)
        } finally {
            try {
                // endBatch runs even after a failed commit, and its own errors are swallowed so
                // they cannot hide the error already recorded.
                table.endBatch()
            } catch (_: Exception) {
            }
        }
    }

    override fun needsUpgrade(): Boolean {
        listOf(
            gallery,
            music,
            docs
        ).map { it.table }.forEach {
            addColumnIfMissing(it, "client_tagging_processed", "long", "0")
            addColumnIfMissing(it, "client_tagging_failures_count", "long", "0")
        }

        return true
    }
}

/*
 * Picks one random label of a given type through a filtered search on the labels table, logging
 * any failure and returning null instead of throwing.
 */
package com.gallavio.search

import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.Cursor2
import com.gallavio.util.AppLogger

abstract class RandomLabelProvider(
    private val labels: Labels,
    private val type: String) {

    fun pickRandomLabel(): Label? {
        // Keeps rows of the given type whose origin is one of three values, or is a fourth value
        // with suggested set, and whose item_count exceeds a bound.
        val sqlWhere = StringBuilder()
            .append("type").append("=?")
            .append(" AND (")
            .append("origin").append(" IN (?, ?, ?)")
            .append(" OR (")
            .append("origin").append("=? AND ").append("suggested").append("=?)")
            .append(") AND ").append("item_count").append(" > ?")
            .toString()
        // Bound in order to the ? marks: type, three origins, the combined origin with its
        // suggested flag, then an item_count bound of zero.
        val sqlWhereParams = arrayOf(
            type,
            "omh",
            "geolocalized",
            "face",
            "tagged",
            "1",
            "0")
        var cur: Cursor2? = null
        var chosenLabel: Label? = null
        try {
            labels.table.open()
            cur = labels.table.searchRecords(
                null,
                null,
                sqlWhere,
                sqlWhereParams,
                null,
                null,
                null,
                "RANDOM()",
                "1",
                false)
            if (cur != null && cur.hasMoreElements()) {
                chosenLabel = Labels.toLabel(cur.nextElement())
            }
            return chosenLabel
        } catch (e: Exception) {
            AppLogger.errorWithCause("SearchLabelProvider", { "Failed to pick random label" }, e)
            return chosenLabel
        } finally {
            // The cursor is closed on every path, including after a caught exception.
            cur?.close()
        }
    }

    private companion object
}

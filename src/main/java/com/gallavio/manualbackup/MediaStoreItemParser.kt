/*
 * Base for turning cursor rows into media items of one type for a single content URI. Subclasses
 * supply the projection columns and the row parsing.
 */
package com.gallavio.manualbackup

import android.database.Cursor
import android.net.Uri

abstract class MediaStoreItemParser<MSI : MediaStoreItem>(val uri: Uri) {
    abstract fun parse(cursor: Cursor): MSI

    abstract val projection: List<String>

    /**
     * Any Throwable from parse becomes null, so callers can skip rows that fail to parse.
     */
    fun safeParse(cursor: Cursor): MSI? {
        return try {
            parse(cursor)
        } catch (exception: Throwable) {
            null
        }
    }

    /**
     * Returns defaultValue when reading the column throws.
     */
    protected fun Cursor.getStringOrDefault(index: Int, defaultValue: String): String {
        return try {
            getString(index)
        } catch (exception: Throwable) {
            defaultValue
        }
    }

    protected fun Cursor.getLongOrDefault(index: Int, defaultValue: Long): Long {
        return try {
            getLong(index)
        } catch (exception: Throwable) {
            defaultValue
        }
    }
}

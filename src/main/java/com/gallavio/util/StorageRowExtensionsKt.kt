/*
 * Adds name-based column access to Record. Reads return null when the column is absent, while
 * writes look up the index without checking hasColumn.
 */
package com.gallavio.util

import com.gallavio.client.storage.Record

fun Record.getLongColumn(colName: String): Long? {
    return if (hasColumn(colName)) this.getLong(this.getColumnIndex(colName)) else null
}

fun Record.getStringColumn(colName: String): String? {
    return if (hasColumn(colName)) this.getString(this.getColumnIndex(colName)) else null
}

fun Record.putLongColumn(colName: String, value: Long) {
    putLong(getColumnIndex(colName), value)
}

fun Record.putStringColumn(colName: String, value: String) {
    putString(getColumnIndex(colName), value)
}

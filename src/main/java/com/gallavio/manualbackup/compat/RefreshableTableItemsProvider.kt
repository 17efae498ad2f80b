/*
 * Reads the name and size of every record in the sync source's table and turns each record into a
 * CloudItem identified by ItemHash.of(name, size). Local media can then be compared against what
 * is already in the cloud. A missing table, a null search result or a result that is not a Cursor
 * yields an empty set.
 */
package com.gallavio.manualbackup.compat

import android.database.Cursor
import app.plugins.SyncSource
import com.gallavio.manualbackup.CloudItem
import com.gallavio.manualbackup.CloudItemStore
import com.gallavio.manualbackup.ItemHash

class RefreshableTableItemsProvider(private val refreshablePlugin: SyncSource) : CloudItemStore {
  override fun get(): HashSet<CloudItem> {
    // With no table there is nothing to compare against, so an empty set is returned.
    val table = refreshablePlugin.table ?: return HashSet()

    table.open()

    val where: String? = null
    val data = null
    val orderBy = null
    val groupBy: String? = null
    // The order of these columns fixes the indexes read below: 0 is the name and 1 is the size.
    val columns = arrayOf("name", "size")
    // With all filters left null, every record is read. The use block closes the cursor even if
    // reading throws.
    return (table.searchRecordsAsObject(columns, null, where, data, groupBy, null, orderBy, null, null, false) as? Cursor)?.use { cursor ->
      return HashSet<CloudItem>().also { set ->
        if (cursor.moveToFirst()) {
          do {
            val name = cursor.getString(0)
            val size = cursor.getLong(1)

            // Name plus size is the same pair the gallery parsers hash, so equal pairs on both
            // sides can match.
            val hash = ItemHash.of(name = name, size = size)
            set.add(CloudItem(hash))
          } while (cursor.moveToNext())
        }
      }
    } ?: return HashSet()
  }
}

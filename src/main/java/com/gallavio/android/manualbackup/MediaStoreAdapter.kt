/*
 * Base adapter for subclasses that draw media items; it holds the items and the current selection.
 * Both lists are replaced only through updateItems, which redraws every row.
 */
package com.gallavio.android.manualbackup

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.manualbackup.MediaStoreItem
import io.reactivex.rxjava3.functions.Consumer as Callback

abstract class MediaStoreAdapter<VH: RecyclerView.ViewHolder>(
    val context: Context,
    items: List<MediaStoreItem>,
    selected: List<MediaStoreItem>,
    val onItemSelectedListener: Callback<MediaStoreItem>
): RecyclerView.Adapter<VH>() {
    var items: List<MediaStoreItem> = items
        private set
    var selected: List<MediaStoreItem> = selected
        private set

    override fun getItemCount(): Int {
        return items.size
    }

    fun isItemSelected(index: Int): Boolean {
        // Selection is tested with contains, so it depends on the items' equals. An index outside
        // items throws from getItem.
        return selected.contains(getItem(index))
    }

    fun getItem(index: Int): MediaStoreItem {
        return items[index]
    }

    fun updateItems(items: List<MediaStoreItem>, selected: List<MediaStoreItem>) {
        this.items = items
        this.selected = selected
        notifyDataSetChanged()
    }
}

/*
 * Shows a list of media items in a RecyclerView, one inflated media_item_view row per item, with
 * the item name as text and the image loaded through ItemImageHelper. A tap hands both the tapped
 * item and the adapter's whole list to the caller's handler. setItems swaps in a new list and
 * redraws every row.
 */
package com.gallavio.media.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import com.gallavio.media.model.Item
import imaging.ItemImageHelper

class MediaItemAdapter(
        private val context: Context,
        private var items: List<Item>,
        private val itemClickHandler: (Item, List<Item>) -> Unit,
        private val itemImageHelper: ItemImageHelper) : RecyclerView.Adapter<MediaItemViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
        val item = items[position]
        holder.itemNameView.text = item.name

        // The item is fixed when the row is bound, but items is read from the adapter when the tap
        // happens, so the handler gets the list current at that moment.
        holder.view.setOnClickListener {
            itemClickHandler(item, items)
        }

        itemImageHelper.loadItemImage(item, holder.itemImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.media_item_view, parent, false)
        return MediaItemViewHolder(view)
    }

    fun setItems(items: List<Item>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getItems(): List<Item> {
        return items
    }
}

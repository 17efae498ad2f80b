/*
 * Draws media items as grid cells, each with a thumbnail, a selection overlay and, for videos, a
 * duration label, and passes taps to two listeners. getItemViewType marks an item as a video only
 * when it is a GalleryMediaItem with a non-null duration. onCreateViewHolder then picks the holder
 * class from that type, and onBindViewHolder fills the cell and sets its click handlers. A tap
 * passes just the item, while a long press passes the item together with its adapter position.
 */
package com.gallavio.android.manualbackup.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ethiotelecom.androidsync.R
import com.gallavio.android.manualbackup.MediaStoreAdapter
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.manualbackup.gallery.GalleryMediaItem
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.functions.Consumer as Callback

internal class GalleryAdapter(
    context: Context,
    items: List<MediaStoreItem>,
    selected: List<MediaStoreItem>,
    onItemSelectedListener: Callback<MediaStoreItem>,
    onItemLongClickedListener: Callback<Pair<MediaStoreItem, Int>>
): MediaStoreAdapter<GalleryAdapter.ItemViewHolder>(context, items, selected, onItemSelectedListener) {

    companion object {
        private const val ITEM_VIEW_TYPE_PHOTO = 1
        private const val ITEM_VIEW_TYPE_VIDEO = 2
    }

    abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView get() = itemView.findViewById(R.id.manual_backup_item_image)
        val selectedOverlay: View get() = itemView.findViewById(R.id.manual_backup_item_selectedOverlay)
    }

    private class PhotoViewHolder(itemView: View) : ItemViewHolder(itemView)
    /**
     * Both holder types inflate the same layout. This one only adds getters for the duration
     * views, which are filled only for cells bound as videos.
     */
    private class VideoViewHolder(itemView: View) : ItemViewHolder(itemView) {
        val durationContainer: View get() = itemView.findViewById(R.id.manual_backup_item_duration_container)
        val durationText: TextView get() = itemView.findViewById(R.id.manual_backup_item_duration)
    }

    private val longClickListener = onItemLongClickedListener

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Example: a GalleryMediaItem with a duration gives type 2 (video). One with a null
        // duration, or any other MediaStoreItem, gives type 1 (photo).
        return when (item) {
            is GalleryMediaItem ->
                item.duration?.let {
                    ITEM_VIEW_TYPE_VIDEO
                } ?: run { ITEM_VIEW_TYPE_PHOTO }
            else -> ITEM_VIEW_TYPE_PHOTO
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when (viewType) {
            ITEM_VIEW_TYPE_VIDEO -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vw_manual_backup_gallery_item, parent, false)
                VideoViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vw_manual_backup_gallery_item, parent, false)
                PhotoViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]

        Glide
            .with(context)
            .load(item.uri)
            .placeholder(R.drawable.common_thumbborder)
            .into(holder.imageView)

        // The overlay follows the selected list held by the adapter, so a changed selection
        // appears only after updateItems rebinds the rows.
        holder.selectedOverlay.visibility = if (selected.contains(item)) {
            View.VISIBLE
        } else View.GONE

        holder.itemView.apply {
            setOnClickListener { onItemClick(item, it) }
            // The position captured here is the one at bind time, and it is what the long-click
            // listener receives.
            setOnLongClickListener { onItemLongClick(item, position, it) }
        }

        if (item is GalleryMediaItem) {
            item.duration?.let { duration ->
                (holder as? VideoViewHolder)?.let { videoHolder ->
                    videoHolder.durationContainer.visibility = View.VISIBLE
                    videoHolder.durationText.text = StringUtil.formatDuration(duration)
                }
            }
        }
    }

    private fun onItemClick(item: MediaStoreItem, view: View) {
        onItemSelectedListener.accept(item)
    }

    private fun onItemLongClick(item: MediaStoreItem, position: Int, view: View): Boolean {
        longClickListener.accept(item to position)
        // Returning true consumes the long press, so the click listener does not also fire for it.
        return true
    }
}

/*
 * Shows music entries from the media store as two-line rows in a RecyclerView and reports taps and
 * long presses through the two callbacks. The item list, selection list, context and selection
 * callback come from the constructor and are passed to MediaStoreAdapter. onCreateViewHolder
 * inflates a row, and onBindViewHolder fills it for the item at that position. The row's
 * highlight, title, subtitle and icon tint depend on the item's selection state and its title,
 * artist, album and size.
 */
package com.gallavio.android.manualbackup.music

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import com.gallavio.android.manualbackup.MediaStoreAdapter
import com.gallavio.client.customization.Customization
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.manualbackup.music.MusicMediaStoreItem
import io.reactivex.rxjava3.functions.Consumer as Callback
import app.localization.MessageResolver
import kotlin.Pair

class MusicBackupAdapter(
    context: Context,
    items: List<MediaStoreItem>,
    selected: List<MediaStoreItem>,
    private val localization: MessageResolver,
    private val customization: Customization,
    onItemSelectedListener: Callback<MediaStoreItem>,
    private val onItemLongClickedListener: Callback<Pair<MediaStoreItem, Int>>
) : MediaStoreAdapter<MusicBackupAdapter.MusicItemViewHolder>(
    context,
    items,
    selected,
    onItemSelectedListener
) {

    /**
     * Any MediaStoreItem gets the overlay and both listeners, but only a MusicMediaStoreItem gets
     * title, subtitle and icon tint.
     */
    override fun onBindViewHolder(holder: MusicItemViewHolder, position: Int) {
        val item = items[position]

        // Selection is a membership test against the current selected list, so the overlay shows
        // only while the item is contained in it.
        holder.selectedOverlay.visibility =
            if (selected.contains(item)) View.VISIBLE
            else View.GONE

        holder.itemView.setOnClickListener { view -> onItemClick(item, view) }
        // The position is captured when the row is bound and is passed unchanged to the long-click
        // callback.
        holder.itemView.setOnLongClickListener { view -> onItemLongClick(item, position, view) }

        if (item is MusicMediaStoreItem) {
            holder.titleView.text = getDisplayTitle(item)
            holder.subtitleView.text = buildSubtitle(item)

            (holder.iconView.background as? LayerDrawable)?.let {
                // SRC_IN recolors only the indicator layer, using the color Customization returns
                // for the item's size.
                it.findDrawableByLayerId(R.id.audio_color_indicator)
                    .setColorFilter(
                        customization.getTrackIconColor(item.size),
                        PorterDuff.Mode.SRC_IN
                    )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicItemViewHolder =
        MusicItemViewHolder(
            LayoutInflater
                .from(context)
                .inflate(R.layout.vw_manual_backup_music_item, parent, false)
        )

    private fun onItemClick(item: MediaStoreItem, view: View) {
        onItemSelectedListener.accept(item)
    }

    private fun onItemLongClick(item: MediaStoreItem, position: Int, view: View): Boolean {
        onItemLongClickedListener.accept(Pair(item, position))
        // Returning true marks the long press as handled.
        return true
    }

    /**
     * A null or empty title falls back to the item name.
     */
    private fun getDisplayTitle(item: MusicMediaStoreItem): String {
        return if (!item.title.isNullOrEmpty()) item.title
        else item.name
    }

    /**
     * The artist and album part are joined by a space: artist "A" with album "B" gives "A (B)",
     * while no album gives "A " with a trailing space.
     */
    private fun buildSubtitle(item: MusicMediaStoreItem): String =
        "${getArtistName(item)} ${formatSubtitleSuffix(item)}"

    private fun getArtistName(item: MusicMediaStoreItem): String {
        // A null or empty artist is replaced by the localized unknown-artist text.
        return if (!item.artist.isNullOrEmpty()) item.artist
        else localization.getString("musicview_unknown_artist")
    }

    private fun formatSubtitleSuffix(item: MusicMediaStoreItem): String =
        if (item.album.isNullOrEmpty()) ""
        else "(${item.album})"

    /**
     * Each property runs findViewById on every access instead of storing the view once.
     */
    class MusicItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView
            get() = itemView.findViewById(R.id.two_lines_row_lbl_title)

        val subtitleView: TextView
            get() = itemView.findViewById(R.id.two_lines_row_lbl_subtitle)

        val iconView: ImageView
            get() = itemView.findViewById(R.id.manual_backup_item_music_icon)

        val selectedOverlay: View
            get() = itemView.findViewById(R.id.manual_backup_item_selectedOverlay)
    }
}

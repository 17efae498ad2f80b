/*
 * Binds a list of MediaSharedLink to rows. updateLinks replaces the list, the multiselect flag and
 * the selection together, then redraws every row. Each bind sets the texts, the image, the
 * selection marks, the click handlers and the popup menu again from scratch, so nothing from a
 * row's earlier link is left behind.
 */
package com.gallavio.dorlevan.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import app.callback.Callback
import app.localization.MessageResolver
import com.ethiotelecom.androidsync.R
import com.gallavio.client.customization.Customization
import com.gallavio.dorlevan.model.MediaSharedLink
import imaging.ItemImageHelper
import secureshare.SecureShareFolderFeatureCompat

/**
 * The rows of the shared links list: the cover picture, the date range of the shared items and
 * their count, and a menu (share, manage, delete). A tap reports the link with its title; a long
 * press goes to longClickCallback. In multiselect the rows show their selection and no menu.
 */
class SharedLinksAdapter(
    links: List<MediaSharedLink>,
    private val context: Context,
    customization: Customization,
    private val localization: MessageResolver,
    private val menuCallback: MediaLinkActions,
    private val clickCallback: LinkCallback,
    private val longClickCallback: Callback<MediaSharedLink>?,
    private val itemImageHelper: ItemImageHelper,
    secureShareStatus: SecureShareFolderFeatureCompat,
    private val entriesMenuEnabled: Boolean
) : RecyclerView.Adapter<MediaLinkViewHolder>() {

    var links: List<MediaSharedLink> = links
        private set

    var isMultiselectEnabled: Boolean = false
        private set

    private var selectedLinks: Set<MediaSharedLink> = emptySet()

    fun getSelectedLinks(): Set<MediaSharedLink> = selectedLinks

    fun updateLinks(links: List<MediaSharedLink>, isMultiselectEnabled: Boolean, selectedLinks: Set<MediaSharedLink>) {
        this.links = links
        this.isMultiselectEnabled = isMultiselectEnabled
        this.selectedLinks = selectedLinks
        // notifyDataSetChanged rebinds all rows, which also rebuilds every menu and listener with
        // the new flag and selection.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = links.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaLinkViewHolder =
        MediaLinkViewHolder(LayoutInflater.from(context).inflate(R.layout.view_media_link_row, parent, false))

    override fun onBindViewHolder(holder: MediaLinkViewHolder, position: Int) {
        val link = links[position]
        // The date range text is also the title handed to the click callback, so the two always
        // match.
        val title = localization.formatDateRange(link.itemsDateFrom, link.itemsDateTo)
        holder.dateRangeText.text = title
        holder.itemsCountText.text = localization.formatCount(link.itemsCount.toLong())
        // A null item name is passed as an empty string.
        itemImageHelper.loadItemImage(link.cover.itemId, link.cover.itemName ?: "", link.cover.itemMediaType.value, null, holder.image)

        // Marks show only when multiselect is on and the link is in the set, so a selection left
        // over after multiselect ends draws nothing.
        val selected = isMultiselectEnabled && link in selectedLinks
        holder.selectedOverlay.visibility = if (selected) View.VISIBLE else View.GONE
        holder.selectedCheckmark.visibility = if (selected) View.VISIBLE else View.GONE

        holder.view.setOnClickListener { clickCallback.onLinkTitle(link, title) }
        // The listener returns whether a long-click callback exists. Without a callback the press
        // is not consumed and goes back to the view's own handling.
        holder.view.setOnLongClickListener {
            longClickCallback?.call(link)
            longClickCallback != null
        }
        setupMenu(holder, link)
    }

    private fun setupMenu(holder: MediaLinkViewHolder, link: MediaSharedLink) {
        // Rows are recycled, so the menu is cleared before it is filled again.
        holder.itemMenu.menu.clear()
        // When the entries menu is turned off, or during multiselect, the cleared menu stays empty
        // and hidden, so a recycled row never shows a menu built for an earlier link.
        if (!entriesMenuEnabled || isMultiselectEnabled) {
            holder.itemMenu.visibility = View.GONE
            return
        }
        holder.itemMenu.visibility = View.VISIBLE
        SupportMenuInflater(context).inflate(R.menu.menu_media_shared_link, holder.itemMenu.menu)
        // The callback is set again on each bind so it captures the current link, not the one the
        // row held before.
        holder.itemMenu.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuModeChange(menu: MenuBuilder) {}

            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean =
                when (item.itemId) {
                    R.id.menuid_share_media_shared_link -> menuCallback.shareLink(link)
                    R.id.menuid_manage_media_shared_link_permissions -> menuCallback.openLink(link)
                    R.id.menuid_delete_media_shared_link -> menuCallback.deleteLink(link)
                    else -> false
                }
        })
    }
}

/*
 * RecyclerView holder for one shared-link row. It looks up all of its child views once, at
 * construction, so binding code can reuse them without searching again.
 */
package com.gallavio.dorlevan.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R

/**
 * findViewById returns a platform type, and assigning it to these non-null properties adds a null
 * check. If the layout lacks any of these ids, a NullPointerException is thrown here.
 */
class MediaLinkViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The views are public so adapter code can set their contents directly.
     */
    val dateRangeText: TextView = view.findViewById(R.id.link_date_range_text)
    val itemsCountText: TextView = view.findViewById(R.id.link_items_count_text)
    val image: ImageView = view.findViewById(R.id.link_image)
    val itemMenu: ActionMenuView = view.findViewById(R.id.link_item_menu)
    val selectedOverlay: View = view.findViewById(R.id.rowlayout_overlay_selected)
    val selectedCheckmark: View = view.findViewById(R.id.rowlayout_selected_checkmark)
}

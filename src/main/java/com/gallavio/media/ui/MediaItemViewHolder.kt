/*
 * Holds a media row's view and finds its name text and image views once, so each later bind reuses
 * them.
 */
package com.gallavio.media.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R

class MediaItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val itemNameView: TextView = view.findViewById(R.id.item_name)
    val itemImageView: ImageView = view.findViewById(R.id.item_image)
}

/*
 * Represents one family-member row in a RecyclerView and exposes its image, name and owner views.
 */
package com.gallavio.android.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R

class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each getter runs findViewById on every read, so repeated access repeats the lookup instead
     * of reusing a cached view.
     */
    val imageView: ImageView
        get() = itemView.findViewById(R.id.familymember_singlemember_image)

    val nameView: TextView
        get() = itemView.findViewById(R.id.familymember_singlemember_name)

    val ownerView: TextView
        get() = itemView.findViewById(R.id.familymember_singlemember_owner)
}

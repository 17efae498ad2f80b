/*
 * Reuses the labels list for search suggestions, adding even padding to its RecyclerView so
 * thumbnail borders are not cut off.
 */
package com.gallavio.android.fragments

import android.view.View
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.LabelsFragment

open class SearchLabelFragment : LabelsFragment() {

    override fun setupRecyclerView(rootView: View) {
        super.setupRecyclerView(rootView)

        // adding padding to ensure thumbnail border is not clipped
        val padding = resources.getDimensionPixelSize(R.dimen.search_suggestion_thumbnail_padding_for_border)
        recyclerView.setPadding(padding, padding, padding, padding)
        // With clipping off, items can still scroll into the padded area instead of stopping at
        // its edge.
        recyclerView.clipToPadding = false
    }
}

package com.gallavio.android.fragments

import android.view.View
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.LabelsFragment

class SearchLabelFragment : LabelsFragment() {

    override fun initViews(parent: View) {
        super.initViews(parent)

        // adding padding to ensure thumbnail border is not clipped
        val padding = resources.getDimensionPixelSize(R.dimen.search_suggestion_thumbnail_padding_for_border)
        labelsView.setPadding(padding, padding, padding, padding)
        // Lets the thumbnail borders draw into the padding area instead of being cut off at its
        // inner edge.
        labelsView.clipToPadding = false
    }
}

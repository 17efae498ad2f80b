/*
 * Base holder for selectable rows that looks up the selection overlay and checkmark views once,
 * when each row view is wrapped.
 */
package com.gallavio.folders.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R

sealed class SelectableEntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal val rootView = view
    internal val overlayView: View = view.findViewById(R.id.rowlayout_overlay_selected)
    val checkmarkView: View = view.findViewById(R.id.rowlayout_selected_checkmark)
}

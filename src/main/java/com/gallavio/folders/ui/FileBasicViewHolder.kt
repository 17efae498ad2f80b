/*
 * Holds a file row's text, image and menu views, found once in the row layout at construction so
 * later binding reuses them.
 */
package com.gallavio.folders.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import com.ethiotelecom.androidsync.R

class FileBasicViewHolder(rowView: View): SelectableEntryViewHolder(rowView) {

    val textView: TextView = rowView.findViewById(R.id.file_basic_text)
    val imageView: ImageView = rowView.findViewById(R.id.file_basic_image)
    val menuView: ActionMenuView = rowView.findViewById(R.id.file_basic_menu)
}

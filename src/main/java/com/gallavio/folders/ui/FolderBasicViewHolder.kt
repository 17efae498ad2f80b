/*
 * Holds the image, title, subtitle and menu views of one folder row, looked up once when the
 * holder is built so binding code can reuse them.
 */
package com.gallavio.folders.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView

import com.ethiotelecom.androidsync.R

class FolderBasicViewHolder(view: View) : SelectableEntryViewHolder(view) {

    val imageView: ImageView = view.findViewById(R.id.folder_basic_image)
    val titleView: TextView = view.findViewById(R.id.folder_basic_title)
    val subtitleView: TextView = view.findViewById(R.id.folder_basic_subtitle)
    val menuView: ActionMenuView = view.findViewById(R.id.folder_basic_menu)
}

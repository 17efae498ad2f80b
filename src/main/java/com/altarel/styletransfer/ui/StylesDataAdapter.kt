/*
 * Backs a RecyclerView list that shows an "Original" entry at position 0 followed by one entry per
 * style. selectedPosition marks the highlighted row, and any change to it or to the original
 * bitmap rebinds the whole list. Every row click goes through adapterListener. It maps the clicked
 * StyleInfo, or null for the original, to a position, updates the selection, and calls the
 * external listener only when the selection actually changes. Style icons are loaded from files
 * under astDir.
 */
package com.altarel.styletransfer.ui

import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altarel.styletransfer.R
import com.altarel.styletransfer.data.StyleInfo
import java.io.File

/**
 * Simple class to display a set of options to the user and to
 * allow them to choose one, and to be informed of their selection.
 */
class StylesDataAdapter(original: Bitmap?,
                        val styles: List<StyleInfo>,
                        private val astDir: File,
                        listener: (StyleInfo?) -> Unit
                        ): RecyclerView.Adapter<StylesDataAdapter.StyleViewHolder>() {

    // Keeping track of the current view
    var selectedPosition: Int = 0
        set(value) {
            // A full rebind is needed because both the previously highlighted row and the newly
            // highlighted row must refresh.
            field = value
            notifyDataSetChanged()
        }

    // set when an item in the list is clicked by user.
    var listener: (StyleInfo?) -> Unit = listener
        /**
         * Set through the constructor and replaceable only inside this class.
         */
        private set

    /**
     * Mapping examples: null gives 0, and styles[2] gives 3. A style not in the list has indexOf
     * -1, which is coerced to 0 and so selects position 1.
     */
    private val adapterListener: (StyleInfo?) -> Unit = { it ->

        val old = selectedPosition
        // offset by 1 since we have the "Original" image as our 0 element.
        val psn = if (it != null) 1 + styles.indexOf(it).coerceAtLeast(0) else 0
        if (old != psn) {

            selectedPosition = psn

            notifyDataSetChanged()

            // Reached only on a change, so clicking the row that is already selected does not
            // notify the caller.
            this.listener(it)
        }
    }

    /**
     * Position 0 shows this bitmap, so replacing it triggers a rebind to refresh the thumbnail.
     */
    var originalBitmap: Bitmap? = original
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class StyleViewHolder(itemView: View, private val astDir: File) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.rt_style_title)
        private val imageView: ImageView = itemView.findViewById(R.id.rt_style_image)
        private val highlightView: View = itemView.findViewById(R.id.selected_style_highlight)
        private val originalLabel: CharSequence = itemView.resources.getText(R.string.rt_styles_original)

        private fun onOriginalClicked(listener: (StyleInfo?) -> Unit, v: View) {
            // Just return a null (null => original image)
            listener(null)
        }

        private fun onStyleClicked(listener: (StyleInfo?) -> Unit, style: StyleInfo, v: View) {
            listener(style)
        }

        fun bindOriginal(originalBitmap: Bitmap?, selected: Boolean, listener: (StyleInfo?) -> Unit) {
            titleView.text = originalLabel
            imageView.setImageBitmap(originalBitmap)
            // The click handler is set again on every bind because a recycled holder may switch
            // between the original row and a style row.
            itemView.setOnClickListener { it ->
                onOriginalClicked(listener, it)
            }

            highlightView.visibility =
                if (selected) View.VISIBLE else View.GONE;
        }

        fun bindStyle(style: StyleInfo, selected: Boolean, listener: (StyleInfo?) -> Unit) {
            titleView.text = style.name

            // iconPath is resolved relative to astDir.
            val uri = Uri.fromFile( File(astDir, style.iconPath) )
            imageView.setImageURI(uri)
            itemView.setOnClickListener { it ->
                onStyleClicked(listener, style, it)
            }
            highlightView.visibility =
                if (selected) View.VISIBLE else View.GONE;
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleViewHolder {
        return StyleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.photo_style_item, parent, false), astDir)
    }

    override fun getItemCount(): Int {
        // One extra row for the original entry.
        return styles.size + /* 1 for Original */ 1
    }

    override fun onBindViewHolder(holder: StyleViewHolder, position: Int) {
        val selected = position == selectedPosition;
        if (position == 0) {
            holder.bindOriginal(originalBitmap, selected, adapterListener)
        } else {
            // Subtract 1 to skip the original row when indexing into styles.
            holder.bindStyle(styles[position - 1], selected, adapterListener)
        }
    }
}

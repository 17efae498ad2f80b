/*
 * Shows a list of story styles as RecyclerView rows and reports a tapped style to a listener.
 * onCreateViewHolder inflates each row, StyleItem fills it with the style's thumbnail and label,
 * and onBindViewHolder stores the style as the row's tag and guards taps with the shared
 * applyingStyle flag.
 */
package com.altarel.IMP.activity.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.ResourceIds
import com.altarel.IMP.ui.view.ImageView
import com.altarel.realtimes.sdksupport.StoryStyleInfo
import com.altarel.util.URL

class StoryStylesAdapter(private val styles: List<StoryStyleInfo>,
                         listener: StoryStyleItemClickListener?
) :
        RecyclerView.Adapter<StoryStylesAdapter.StyleItem>() {
    /**
     * Reads the style back from the tapped view's tag, so the tag must be set before any click can
     * arrive; if the listener is null, nothing is called.
     */
    private val mOnItemClickedListener = View.OnClickListener { view ->
        listener?.onStyleItemClick(view.tag as StoryStyleInfo)
    }

    /**
     * Shared by all rows: once a tap sets it, no row forwards taps until code outside this class
     * sets it back to false, since nothing here clears it.
     */
    var applyingStyle = false

    interface StoryStyleItemClickListener {
        fun onStyleItemClick(style: StoryStyleInfo)
    }

    class StyleItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var mTextView: TextView
        var imageView: ImageView
        private var selectedOverlay: View

        init {
            mTextView = itemView.findViewById<TextView>(ResourceIds.styleName)
            imageView = itemView.findViewById(ResourceIds.styleImage)
            selectedOverlay = itemView.findViewById(ResourceIds.selectedImageHighlight)
            imageView.setContentMode(3)
        }

        fun bind(style: StoryStyleInfo) {
            imageView.setImageURL(URL.fromFilePath(style.thumbnailPath))
            mTextView.setText(style.label)
            // Runs on every bind, so each bound row starts with the highlight hidden.
            selectedOverlay.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return styles.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleItem {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(LayoutIds.storyStyleItem, parent, false)
        return StyleItem(view)
    }

    override fun onBindViewHolder(holder: StyleItem, position: Int) {
        val styleInfo = styles[position]
        holder.bind(styleInfo)
        // Set on every bind so a recycled view reports the style at its current position, not the
        // one it showed before.
        holder.itemView.tag = styleInfo
        // Ignore further taps until the current style has been applied
        holder.itemView.setOnClickListener {
            if (!applyingStyle) {
                applyingStyle = true
                mOnItemClickedListener.onClick(it)
            }
        }
    }
}

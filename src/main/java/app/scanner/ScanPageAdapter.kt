/*
 * RecyclerView adapter for a strip of scanned pages. It copies the given URIs into its own mutable
 * list. Each row loads a downscaled thumbnail through BitmapUtils.loadBitmap and shows a border
 * when its position equals selectedIndex. A row shows a remove button only when inSelectionMode is
 * also on. Clicks are mapped back from URI to index and passed to onScanSelected or onScanDeleted.
 * selectedIndex and inSelectionMode are plain vars, so rows reflect a change only after they are
 * rebound.
 */
package app.scanner

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/***
 * Adapter for handling and showing selected scan pages
 */
class ScanPageAdapter(
    pages: List<Uri>,
    var selectedIndex: Int,
    val onScanSelected: (Int) -> Unit,
    val onScanDeleted: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val pages: MutableList<Uri> = pages.toMutableList()
    var inSelectionMode = false

    inner class ScanViewHolder(storyView : View) : RecyclerView.ViewHolder(storyView) {
        // Holds relevant data and views for showing a single selected page
        val thumbnail: ImageView = storyView.findViewById(R.id.scan_thumb_image)
        val removeButton: ImageButton = storyView.findViewById(R.id.remove_scan_page)
        val borderView: View = storyView.findViewById(R.id.scan_image_border)

        /**
         * The thumbnail is decoded on the calling thread. A failed load yields null, which leaves
         * the image empty.
         */
        fun bind(uri: Uri?, selected: Boolean) {

            // Get thumbnail
            if (uri != null) {
                thumbnail.setImageBitmap(BitmapUtils.loadBitmap(thumbnail.context, uri))
            } else {
                thumbnail.setImageBitmap(null)
            }

            // Register events
            itemView.setOnClickListener {  if (uri != null) onScanClicked(uri) }
            // Returning true marks the long press as handled, so no click follows it.
            itemView.setOnLongClickListener { if (uri != null) onScanLongClicked(uri); true }

            // The listener is only set while the button is visible. A recycled holder may keep an
            // earlier listener, but its button is GONE then.
            if (inSelectionMode && selected) {
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener { if (uri != null) onRemoveRequested(uri) }
            } else {
                removeButton.visibility  = View.GONE
            }

            // Draw border if we are selected
            borderView.visibility = if (selected) View.VISIBLE else View.GONE

        }

    }

    val onScanLongClicked = { url: Uri -> }
    /**
     * indexOf returns the first matching position, so duplicate URIs resolve to their first entry,
     * and a URI no longer in pages passes -1 to the callback.
     */
    val onScanClicked = { url: Uri -> onScanSelected(pages.indexOf(url)) }
    val onRemoveRequested = { url: Uri -> onScanDeleted(pages.indexOf(url)) }

    override fun getItemCount(): Int  = pages.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val scanHolder = holder as ScanViewHolder
        // The cast holds because onCreateViewHolder only ever creates ScanViewHolder instances.
        scanHolder.bind(pages[position], position == selectedIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val storyView =  LayoutInflater.from(parent.context).inflate(R.layout.scan_page_view_layout, parent, false)
        return ScanViewHolder(storyView)
    }
}

/*
 * Shows label search suggestions as square thumbnails with a caption, using the all-thumbnail
 * layout. onCreateViewHolder builds a media-type thumbnail view and places it in the layout's
 * square container, then wraps both in an ItemViewHolder. onBindViewHolder fills that holder from
 * the cursor and queues a thumbnail load. It then wires the click handlers inherited from
 * LabelSuggestionAdapter.
 */
package app.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.android.CursorUtils
import app.display.BaseScreen
import com.ethiotelecom.androidsync.R
import com.altarel.IMP.ui.view.SquareRelativeLayout
import com.gallavio.android.source.media.MediaBaseThumbnailView
import com.gallavio.client.controller.LabelsViewController
import com.gallavio.client.source.BaseSource
import com.gallavio.client.source.LabelTitleFormatter
import com.gallavio.client.ui.view.ThumbnailView
import media.plugin.MediaTypePluginManager

open class AllThumbnailSuggestionAdapter(
    screen: BaseScreen,
    labelsViewController: LabelsViewController,
    sourcePlugin: BaseSource,
) : LabelSuggestionAdapter(screen, labelsViewController, sourcePlugin) {
    /**
     * The holder is stored as the view's tag, so code holding only the view can get its label and
     * thumbnail back.
     */
    private fun createViewHolder(thumbnailView: ThumbnailView, view: View): ItemViewHolder {
        val holder = ItemViewHolder(view)
        holder.label = view.findViewById<TextView>(R.id.suggestion_thumb_text)
        holder.thumbnail = thumbnailView
        view.tag = holder
        return holder
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Reads the label at the cursor's current row. The position argument is used only for the
        // load task.
        val label = CursorUtils.getLabel(cursor)
        val labelValue: CharSequence = LabelTitleFormatter.getDisplayName(label)
        holder.label.setText(labelValue)
        // A label with an empty display name hides its caption, so the thumbnail keeps the whole
        // cell.
        holder.label.visibility = if (labelValue.length == 0) View.GONE else View.VISIBLE
        holder.itemId = label.id
        // The token is keyed by label id, which lets the load task tell whether this holder has
        // since been rebound to another label.
        val token = holder.thumbnail.getItemState(label.id)
        scheduleLoad(createBinding(holder, label, token, position))
        val itemView = holder.itemView
        attachClickListener(itemView, label)
        attachLongClickListener(itemView, label)
    }

    /**
     * Builds a fresh thumbnail view on every call, choosing it by the source's media type.
     */
    override

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val thumbnailView = MediaTypePluginManager.createStreamProvider(host).forMediaType(source.getLabel2()).smallView
        val thumbView = thumbnailView.getThumbnailView() as View
        val itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vw_search_suggestion_all_thumb, parent, false)
        val squareLayout =
            itemView.findViewById<SquareRelativeLayout>(R.id.suggestion_thumb_image)
        // Clears whatever the inflated layout placed in the square container, so the media
        // thumbnail is its only child.
        squareLayout.removeAllViews()
        (thumbView as MediaBaseThumbnailView).setImageBackgroundColor(R.color.common_thumbnail_fill_color)
        // -1, -1 is MATCH_PARENT on both axes, so the thumbnail fills the square.
        squareLayout.addView(thumbView, FrameLayout.LayoutParams(-1, -1))
        return createViewHolder(thumbnailView, itemView)
    }
}

/*
 * Holds the behaviour shared by the label suggestion adapters. It provides a single view type,
 * builds a thumbnail load task for each bind, and sends clicks and long clicks to the adapter's
 * settings. Subclasses create and bind the views, and they call createBinding and the attach
 * methods from onBindViewHolder.
 */
package app.gallery

import android.view.View
import app.display.BaseScreen
import com.gallavio.client.controller.LabelsViewController
import com.gallavio.client.source.BaseSource
import com.gallavio.client.source.Label
import com.gallavio.client.ui.view.ThumbnailView
import app.gallery.CompositeAdapter.ViewTypeKey

abstract class LabelSuggestionAdapter(
    screen: BaseScreen,
    labelsViewController: LabelsViewController,
    sourcePlugin: BaseSource,
) : LabelsAdapter<ItemViewHolder>(sourcePlugin, screen, labelsViewController) {
    /**
     * The key wraps the shared map of layout name to view type, so every instance reports the same
     * key.
     */
    override fun getViewTypeKey(): ViewTypeKey = ViewTypeKey(viewTypes)

    /**
     * Each position uses type 56, the same value stored for "label_grid_view" below.
     */
    override fun getItemViewType(position: Int): Int = 56

    /**
     * Subclasses can override this to swap in another task. The token lets the task check that the
     * holder still shows this label.
     */
    protected open fun createBinding(
        holder: ItemViewHolder,
        label: Label,
        token: ThumbnailView.ItemToken,
        position: Int
    ): LabelThumbnailTask = LabelThumbnailTask(holder.thumbnail, label, token, position)

    protected open fun attachClickListener(view: View, label: Label?) {
        view.setOnClickListener { handleClick(label, it) }
    }

    protected fun attachLongClickListener(itemView: View, label: Label?) {
        itemView.setOnLongClickListener { handleLongClick(label, it) }
    }

    /**
     * The clicked view is not used. Only the label goes to settings, and it may be null.
     */
    private fun handleClick(label: Label?, view: View) {
        settings.onLabelClick(label)
    }

    /**
     * The result from settings decides whether the long click counts as consumed.
     */
    private fun handleLongClick(label: Label?, view: View): Boolean {
        return settings.dispatchLabelLongClick(label)
    }

    companion object {
        // View type id per item layout name
        private val viewTypes: MutableMap<String, Int> = HashMap()

        init {
            viewTypes.put("label_grid_view", 56)
        }
    }
}

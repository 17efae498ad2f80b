/*
 * Extends the thumbnail suggestion cells with rounded card corners. It reuses the parent's view
 * creation and only adjusts the CardView's radius afterwards.
 */
package app.gallery

import android.view.ViewGroup
import androidx.cardview.widget.CardView
import app.display.BaseScreen
import com.ethiotelecom.androidsync.R
import com.gallavio.client.controller.LabelsViewController
import com.gallavio.client.source.BaseSource

class CardSuggestionAdapter(
    screen: BaseScreen,
    labelsViewController: LabelsViewController,
    sourcePlugin: BaseSource,
) : ThumbnailSuggestionAdapter(screen, labelsViewController, sourcePlugin) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        val card = holder.itemView.findViewById<CardView>(R.id.suggestion_thumb_card)
        // If the layout has no card with this id, the holder is returned unchanged.
        if (card != null) {
            // The radius is half the thumbnail size. For example, 96 px gives 48f, which turns a
            // card of that size into a circle.
            card.setRadius(
                context.resources.getDimensionPixelSize(R.dimen.search_suggestion_thumbnail) / 2.0f
            )
        }
        return holder
    }
}

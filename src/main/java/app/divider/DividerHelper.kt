package app.divider

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a thin line between the rows of a vertical list.
 */
class DividerHelper(private val recyclerView: RecyclerView) {

    fun attach() {
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
    }
}

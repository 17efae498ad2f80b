/*
 * RecyclerView adapter that routes creating and binding of each row to a delegate chosen by view
 * type. Subclasses supply the delegates map and getItemViewType. Creation looks up the delegate by
 * viewType, and binding by the position's type. So every type returned needs a map entry, or the
 * !! throws.
 */
package ui.delegate

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class DelegateAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>() {

    abstract val delegates: Map<Int, Delegate<*, T>>

    abstract class Delegate<T : Any, K> {
        abstract fun bindItem(holder: T, position: Int)
        abstract fun createItem(parent: ViewGroup): T

        // The unchecked cast is erased at compile time. A delegate registered under the wrong view
        // type therefore fails only when bindItem uses the holder.
        fun bindViewHolder(holder: K, position: Int) {
            @Suppress("UNCHECKED_CAST")
            bindItem((holder as T), position)
        }

        fun createViewHolder(parent: ViewGroup): K {
            @Suppress("UNCHECKED_CAST")
            return createItem(parent) as K
        }
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        delegates[getItemViewType(position)]!!.bindViewHolder(holder, position)
    }

    abstract override fun getItemViewType(position: Int): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        return delegates[viewType]!!.createViewHolder(parent)
    }
}

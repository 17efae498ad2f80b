/*
 * Wraps a FoldersAdapter and adds selection display to its rows. Row creation, item count, view
 * types and the base content binding all go to the wrapped adapter. This class adds per-row
 * long-click handlers, the selection overlay and checkmark, and hiding of the row menu. Selection
 * state lives in predicate fields rather than in a stored set of entries. setSelectionOptions
 * swaps those predicates and then forces a full rebind, so each visible row asks the predicates
 * again.
 */
package com.gallavio.folders.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.client.customization.Customization
import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.folders.FoldersViewRepository.FileEntry
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import imaging.ItemImageHelper
import app.localization.MessageResolver
import secureshare.SecureShareFolderFeatureCompat

class SelectableFoldersAdapter internal constructor(
        private val adapter: FoldersAdapter,
        private val itemLongClickHandler: ((FileEntry, Int) -> Unit)? = { _, _ -> },
        private val folderLongClickHandler: ((FolderEntry, Int) -> Unit)? = { _, _ -> },
        private var isFileSelected: ((FileEntry) -> Boolean) = { false },
        private var isFolderSelected: ((FolderEntry) -> Boolean) = { false },
        private var isMultiselectEnabled: Boolean = false,
        private val entriesMenuEnabled: Boolean = true
) : RecyclerView.Adapter<SelectableEntryViewHolder>() {

    // Builds the wrapped FoldersAdapter from the given dependencies and always starts with
    // multiselect off. Multiselect can only be turned on later through setSelectionOptions.
    constructor(entries: List<Entry>, context: Context,
                itemClickHandler: (FileEntry) -> Unit,
                folderClickHandler: (FolderEntry) -> Unit,
                folderEntryMenuCallback: FolderEntryMenuCallback?,
                fileEntryMenuCallback: ItemPredicates?,
                customization: Customization,
                localization: MessageResolver,
                itemImageHelper: ItemImageHelper,
                secureShareFolderFeatureCompat: SecureShareFolderFeatureCompat,
                itemLongClickHandler: ((FileEntry, Int) -> Unit)? = { _, _ -> },
                folderLongClickHandler: ((FolderEntry, Int) -> Unit)? = { _, _ -> },
                isFileSelected: ((FileEntry) -> Boolean) = { false },
                isFolderSelected: ((FolderEntry) -> Boolean) = { false },
                entriesMenuEnabled: Boolean = true)
            : this(
            FoldersAdapter(entries, context,
            itemClickHandler, folderClickHandler,
            folderEntryMenuCallback, fileEntryMenuCallback,
            customization, localization, itemImageHelper, secureShareFolderFeatureCompat),
            itemLongClickHandler,
            folderLongClickHandler,
            isFileSelected,
            isFolderSelected,
            false,
            entriesMenuEnabled
            )

    fun setEntries(entries: List<Entry>) {
        // Compares the lists with structural equality, so passing an equal list skips both the
        // update and the full refresh.
        if (entries != adapter.entries) {
            adapter.setEntries(entries)
            this.notifyDataSetChanged()
        }
    }

    // The receiver-style lambdas can be stored in the plain (entry) -> Boolean fields because
    // Kotlin treats the two function type forms as interchangeable. A full refresh follows because
    // any row's selection or menu state may have changed.
    fun setSelectionOptions(isMultiselectEnabled: Boolean,
                            foldersSelection: FolderEntry.() -> Boolean,
                            filesSelection: FileEntry.() -> Boolean) {
        this.isMultiselectEnabled = isMultiselectEnabled
        this.isFileSelected = filesSelection
        this.isFolderSelected = foldersSelection
        this.notifyDataSetChanged()
    }

    private fun setSelectionVisibility(viewHolder: SelectableEntryViewHolder, selected: Boolean) {
        // Uses GONE rather than INVISIBLE, so unselected rows give no layout space to the overlay
        // or checkmark.
        viewHolder.overlayView.visibility = if (!selected) View.GONE else View.VISIBLE
        viewHolder.checkmarkView.visibility = if (!selected) View.GONE else View.VISIBLE
    }

    override fun onBindViewHolder(holder: SelectableEntryViewHolder, position: Int) {
        // The wrapped adapter reports 1 for file rows and 0 for folder rows. Any other type skips
        // the selection setup but is still bound below.
        when (this.getItemViewType(position)) {
            // file row
            1 -> {
                val entry = entries[position] as FileEntry
                holder as FileBasicViewHolder
                // The listener captures the position at bind time and returns true, which consumes
                // the long press so no normal click fires on release.
                itemLongClickHandler?.let { handler ->
                    holder.rootView.setOnLongClickListener { _ ->
                        handler(entry, position)
                        true
                    }
                }
                isFileSelected(entry).let { itemSelected -> setSelectionVisibility(holder, itemSelected) }
                //hide menu
                holder.menuView.visibility = if (isMultiselectEnabled || !entriesMenuEnabled) View.INVISIBLE else View.VISIBLE
            }
            // folder row
            0 -> {
                val entry = entries[position] as FolderEntry
                holder as FolderBasicViewHolder
                folderLongClickHandler?.let { handler ->
                    holder.rootView.setOnLongClickListener { _ ->
                        handler(entry, position)
                        true
                    }
                }
                isFolderSelected(entry).let { itemSelected -> setSelectionVisibility(holder, itemSelected) }
                holder.menuView.visibility = if (isMultiselectEnabled || !entriesMenuEnabled) View.INVISIBLE else View.VISIBLE
            }
        }
        // Runs after the selection-specific setup, so the wrapped adapter binds the row content
        // last.
        adapter.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableEntryViewHolder {
        return adapter.onCreateViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int = adapter.itemCount

    override fun getItemViewType(position: Int): Int {
        return adapter.getItemViewType(position)
    }

    // Returns false both for positions outside the list and for entries that are neither files nor
    // folders.
    fun isEntrySelected(position: Int): Boolean {
        val entry = getEntry(position);
        if (entry != null) {
            return when(entry) {
                is FileEntry -> isFileSelected(entry)
                is FolderEntry -> isFolderSelected(entry)
                else -> false
            }
        }
        return false
    }

    // Reads the wrapped adapter's current list on every access instead of keeping its own copy.
    val entries: List<Entry> get() = adapter.entries

    fun getEntry(position: Int): Entry? {
        // getOrNull gives null instead of throwing when the position is out of range, for example
        // position 5 in a three-entry list.
        return adapter.entries.getOrNull(position)
    }

}

/*
 * Turns drag-to-select gestures into selection actions for the folder screen. The helper reads
 * selection state through the adapter, and each setSelected call sends a file or folder
 * selection-change action into the fragment's intents subject. It does not change the adapter
 * itself.
 */
package com.gallavio.folders.ui

import com.gallavio.android.activities.DragToSelectHelper
import com.gallavio.folders.FileSelectionChanged
import com.gallavio.folders.FolderSelectionChanged
import com.gallavio.folders.FoldersViewAction
import com.gallavio.folders.FoldersViewRepository

internal class DragSelectionListener(private val adapter: SelectableFoldersAdapter, private val fragment: FoldersFragment) :
    DragToSelectHelper.Selector {
    /**
     * Every entry is selectable; selection state is whether the adapter reports the entry at this position as selected.
     */
    override fun isSelectable(position: Int): Boolean = true
    override fun isSelected(position: Int): Boolean = adapter.isEntrySelected(position)

    override fun setSelected(position: Int, selected: Boolean) {
        val entry = adapter.getEntry(position)
        // The action depends on the entry's type. For example, a file entry with selected=true
        // becomes FileSelectionChanged(guid, mediaType, true). Any other entry type gives null, so
        // the gesture sends nothing for that position.
        val event: FoldersViewAction? = when {
            entry is FoldersViewRepository.FileEntry -> FileSelectionChanged(entry.guid, entry.mediaType, selected)
            entry is FoldersViewRepository.FolderEntry -> FolderSelectionChanged(entry.folderId, selected)
            else -> null
        }

        event?.let {
            fragment.intents.onNext(it)
        }
    }
}

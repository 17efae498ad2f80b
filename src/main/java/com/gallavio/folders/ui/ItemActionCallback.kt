/*
 * Implements ItemPredicates for a file entry by calling into the fragment. Three methods wrap the
 * entry's guid in a one-element set, and two pass the entry itself. Every method returns true, so
 * each action counts as handled.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.FileEntry
import kotlin.collections.setOf

class ItemActionCallback(
    private val fragment: FoldersFragment
) : ItemPredicates {
    override fun canSearch(item: FileEntry): Boolean {
        fragment.processItems(setOf(item.guid))
        return true
    }

    override fun canCreate(item: FileEntry): Boolean {
        fragment.showMoveFolderPicker(setOf(item.guid))
        return true
    }

    override fun canDelete(item: FileEntry): Boolean {
        fragment.showTrashItemDialog(item)
        return true
    }

    override fun canRename(item: FileEntry): Boolean {
        fragment.showRenameItemDialog(item)
        return true
    }

    override fun canShare(item: FileEntry): Boolean {
        fragment.checkBandwidthForItems(setOf(item.guid))
        return true
    }
}

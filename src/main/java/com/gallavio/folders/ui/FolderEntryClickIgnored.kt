/*
 * A folder-entry click handler that ignores every click.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.FolderEntry

object FolderEntryClickIgnored : (FolderEntry) -> Unit {

    override fun invoke(folder: FolderEntry) {
        // no-op
    }

}

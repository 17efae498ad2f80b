/*
 * A file-entry click handler that ignores every click.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.FileEntry

object FileEntryClickIgnored : (FileEntry) -> Unit {

    override fun invoke(fileEntry: FileEntry) {
        // no-op
    }

}

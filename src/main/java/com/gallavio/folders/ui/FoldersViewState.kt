/*
 * Immutable snapshot of a folder screen: the path shown, its entries, loading and connection
 * flags, selected guids and multiselect mode. Derived properties read the path and selections on
 * each access rather than storing results.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FolderPath
import com.gallavio.folders.FoldersViewRepository

/**
 * View state of a foldersView
 */
data class FoldersViewState(
    val currentPath: FolderPath = FolderPath.empty(),
    val entries: List<FoldersViewRepository.Entry> = emptyList(),
    val isLoading: Boolean = true,
    val isConnected: Boolean = true,
    val selectedFolderGuids: Set<String> = emptySet(),
    val selectedFilesGuids: Set<String> = emptySet(),
    val selectedTrackSubsetGuids: Set<String> = emptySet(),
    val isMultiselect: Boolean = false,

    ) {

    val currentFolderGuid: String?
        get() = currentPath.guid()

    val canNavigateUp: Boolean
        get() = currentPath.hasParent()

    /**
     * True once multiselect is on, even with nothing selected; selectedTrackSubsetGuids is not
     * consulted. Example: multiselect off with one file guid selected gives true.
     */
    val hasSelection: Boolean
        get() = isMultiselect ||
            selectedFilesGuids.isNotEmpty() ||
            selectedFolderGuids.isNotEmpty()

    override fun toString(): String {
        return "ModelState(currentPath=" + currentPath + ", entries=" + entries + ", isLoading=" + isLoading +
                ", isConnected=" + isConnected + ", selectedFolderGuids=" + selectedFolderGuids +
                ", selectedFilesGuids=" + selectedFilesGuids + ", selectedTrackSubsetGuids=" +
                selectedTrackSubsetGuids + ", isMultiselect=" + isMultiselect + ")"
    }
}

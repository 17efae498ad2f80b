/*
 * Action that pairs a folder guid with its new selected flag.
 */
package com.gallavio.folders

class FolderSelectionChanged(
    val folderGuid: String,
    val selected: Boolean
) : FoldersViewAction()

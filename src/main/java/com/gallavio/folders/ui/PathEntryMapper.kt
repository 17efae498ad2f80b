package com.gallavio.folders.ui

import app.folders.FoldersViewModel
import om.o_2

/**
 * Converts a breadcrumb OpenFolder intent into a ShowPath intent for the same folder path.
 */
internal object PathEntryMapper : o_2<FolderBreadcrumbsController.Intent.OpenFolder, FoldersViewModel.Intent.ShowPath> {
    override fun apply(it: FolderBreadcrumbsController.Intent.OpenFolder): FoldersViewModel.Intent.ShowPath =
        FoldersViewModel.Intent.ShowPath(it.folderPath)
}

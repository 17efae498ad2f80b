/*
 * Maps a breadcrumb OpenFolder intent to a view-model ShowPath intent that carries the same folder
 * path.
 */
package com.gallavio.folders.ui

import app.folders.FoldersViewModel
import io.reactivex.rxjava3.functions.Function

internal object PathEntryMapper : Function<FolderBreadcrumbsController.Intent.OpenFolder, FoldersViewModel.Intent.ShowPath> {
    override fun apply(it: FolderBreadcrumbsController.Intent.OpenFolder): FoldersViewModel.Intent.ShowPath =
        FoldersViewModel.Intent.ShowPath(it.folderPath)
}

/*
 * Maps a breadcrumb OpenFolder intent to a SetFolderPath carrying the same folderPath, for use as
 * an RxJava map function.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.SetFolderPath
import io.reactivex.rxjava3.functions.Function

internal object FolderStateMapper : Function<FolderBreadcrumbsController.Intent.OpenFolder, SetFolderPath> {

    override fun apply(t: FolderBreadcrumbsController.Intent.OpenFolder): SetFolderPath {
        // apply only delegates to toFolderState.
        return toFolderState(t)
    }

    private fun toFolderState(folderState: FolderBreadcrumbsController.Intent.OpenFolder): SetFolderPath {
        return SetFolderPath(folderState.folderPath)
    }

}

package com.gallavio.folders.ui

import com.gallavio.folders.SetFolderPath
import io.reactivex.rxjava3.functions.Function

/**
 * Carries the folder path from the navigation event unchanged into the state intent.
 */
internal object FolderStateMapper : Function<FoldersEvent.Navigation.OpenFolder, SetFolderPath> {

    override fun apply(t: FoldersEvent.Navigation.OpenFolder): SetFolderPath {
        return toFolderState(t)
    }

    private fun toFolderState(folderState: FoldersEvent.Navigation.OpenFolder): SetFolderPath {
        return SetFolderPath(folderState.folderPath)
    }

}

package com.gallavio.folders.ui

import com.gallavio.folders.FolderClicked
import com.gallavio.folders.FolderSelected
import com.gallavio.folders.OpenFolder
import com.gallavio.folders.SelectFolder
import app.display.ScreenNavigator
import app.navigation.Launcher
import app.localization.MessageResolver

/**
 * Each menu override only emits an intent onto the fragment's intent stream, passing the folder id
 * and name through unchanged. The actual work happens wherever that stream is consumed.
 */
class FolderEntryMenuCallback(
    private val fragment: FoldersFragment,
    activityProvider: FolderEntryMenuActivityProvider,
    displayManager: ScreenNavigator,
    localization: MessageResolver,
    navigationManager: Launcher

) : FolderEntryBaseMenuCallback(
    activityProvider = activityProvider,
    displayManager = displayManager,
    localization = localization,
    navigationManager = navigationManager
) {

    override fun openTrashFolder(folderId: String) {
        fragment.intents.onNext(SelectFolder(folderId))
    }

    override fun deleteFolderLink(folderId: String) {
        fragment.intents.onNext(OpenFolder(folderId))
    }

    override fun renameFolder(folderId: String, name: String) {
        fragment.intents.onNext(FolderClicked(folderId = folderId, name = name))
    }

    override fun shareFolder(folderId: String) {
        fragment.intents.onNext(FolderSelected(folderId))
    }
}

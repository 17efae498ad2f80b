/*
 * Defines the menu actions for a folder entry, plus a factory that builds the folders screen's
 * implementation. FoldersFolderEntryMenuCallback hands its activity provider, ScreenNavigator,
 * MessageResolver and Launcher to FolderEntryBaseMenuCallback. It then overrides four folder-id
 * hooks, each of which becomes one intent pushed onto the fragment's intents stream. The subclass
 * overrides none of the five interface methods, so its supertypes supply them.
 */
package com.gallavio.folders.ui

import android.app.Activity
import com.gallavio.folders.FolderClicked
import com.gallavio.folders.FolderSelected
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.OpenFolder
import com.gallavio.folders.SelectFolder
import app.display.ScreenNavigator
import app.navigation.Launcher
import app.localization.MessageResolver

/**
 * The actions of a folder entry's menu; each returns whether the menu item was handled.
 */
interface FolderEntryMenuCallback {
    fun deleteLink(entry: FoldersViewRepository.FolderEntry): Boolean
    fun openSecureLink(entry: FoldersViewRepository.FolderEntry, editMode: Boolean): Boolean
    fun openTrash(entry: FoldersViewRepository.FolderEntry): Boolean
    fun rename(entry: FoldersViewRepository.FolderEntry): Boolean
    fun share(entry: FoldersViewRepository.FolderEntry): Boolean

    /**
     * Lets callers write FolderEntryMenuCallback(...) as if calling a constructor, while the
     * implementation class stays internal to the module.
     */
    companion object {
        /** The folders screen's callback, which posts each action to the fragment's intents. */
        operator fun invoke(
            fragment: FoldersFragment,
            activityProvider: () -> Activity?,
            displayManager: ScreenNavigator,
            localization: MessageResolver,
            navigationManager: Launcher
        ): FolderEntryMenuCallback = FoldersFolderEntryMenuCallback(
            fragment, activityProvider, displayManager, localization, navigationManager
        )
    }
}

/**
 * Only the four hooks below are overridden. Each does nothing but post one intent carrying the
 * folderId, plus the name for renameFolder; it shows no dialog or activity of its own.
 */
internal class FoldersFolderEntryMenuCallback(
    private val fragment: FoldersFragment,
    activityProvider: () -> Activity?,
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
        fragment.intents.onNext(FolderClicked(folderGuid = folderId, folderName = name))
    }

    override fun shareFolder(folderId: String) {
        fragment.intents.onNext(FolderSelected(folderId))
    }
}

/*
 * Implements the folder entry menu actions in one shared place. Each handler except openSecureLink
 * first calls hasConnection and stops if it is false. Otherwise it shows a confirm or input
 * dialog, or acts directly, and hands the real folder operation to an abstract hook that
 * subclasses supply. Every handler returns true on every path, including when it stops early. The
 * activity is fetched through activityProvider on each call and may be null.
 */
package com.gallavio.folders.ui

import android.app.Activity
import com.gallavio.android.activities.FolderSecureLinkScreen
import com.gallavio.client.controller.Controller
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.systeminformation.model.SystemInformation
import app.dialog.PlatformLocator
import app.display.ScreenNavigator
import app.localization.MessageResolver
import app.navigation.Launcher

internal abstract class FolderEntryBaseMenuCallback(
    private val activityProvider: () -> Activity?,
    private val displayManager: ScreenNavigator,
    private val localization: MessageResolver,
    private val navigationManager: Launcher
) : FolderEntryMenuCallback {

    /**
     * Read from the Controller singleton only on first use, so building this callback does not
     * touch Controller; openTrash is its only reader.
     */
    private val systemInformationModel: SystemInformation by lazy {
        Controller.getInstance().systemInformation
    }

    /**
     * Passes the current activity, which may be null, and the localized no_connection_toast text
     * to canHandleIntent; deleteLink, openTrash, rename and share return early when it gives
     * false.
     */
    private fun hasConnection(): Boolean {
        return displayManager.canHandleIntent(
            activityProvider(),
            localization.getString("no_connection_toast")
        )
    }

    override fun deleteLink(entry: FolderEntry): Boolean {
        if (!hasConnection()) {
            // Still returns true here, so the caller cannot tell a skipped action from a performed
            // one.
            return true
        }
        // Shows the dialog with a null title. The message replaces the literal ${FOLDER_NAME}
        // token with the entry name, so a folder named Photos appears as Photos in the text. Only
        // the OK callback calls deleteFolderLink, and cancel has no action.
        PlatformLocator.getDialogs().showConfirmDialog(
            activityProvider(),
            null,
            localization
                .getString("delete_folder_link_dialog_confirm_message")
                .replace("\${FOLDER_NAME}", entry.name),
            localization.getString("delete_folder_link_dialog_ok"), {
                deleteFolderLink(entry.folderId)
            },
            localization.getString("delete_folder_link_dialog_cancel"), null
        )
        return true
    }

    override fun openSecureLink(entry: FolderEntry, editMode: Boolean): Boolean {
        return openSecureLinkScreen(entry.folderId, entry.name, editMode)
    }

    override fun openTrash(entry: FolderEntry): Boolean {
        if (!hasConnection()) {
            return true
        }
        // The message is a plural string chosen by trashExpireTimeInDays converted with toInt().
        // For example, a value of 30 selects the quantity form for 30. openTrashFolder runs only
        // from the confirm button.
        PlatformLocator.getDialogs().showConfirmDialog(
            activityProvider(),
            localization.getString("open_item_trash_title_single_folder"),
            localization.getQuantityString(
                "item_trash_expire_message",
                systemInformationModel.trashExpireTimeInDays.toInt()
            ),
            localization.getString("open_item_trash_confirm"),
            {
                openTrashFolder(entry.folderId)
            },
            localization.getString("open_item_trash_cancel"),
            null
        )
        return true
    }

    override fun rename(entry: FolderEntry): Boolean {
        if (!hasConnection()) {
            return true
        }
        // The input dialog opens pre-filled with the entry's current name.
        PlatformLocator.getDialogs().showInputDialog(
            activityProvider(),
            localization.getString("rename_folder_dialog_title"),
            entry.name, false,
            localization.getString("rename_folder_dialog_ok"), { name ->
                val trimmedName = name.trim()
                // Trims the input first, so "   " becomes empty and only shows a message, while "
                // Docs " is passed on as "Docs".
                if (trimmedName.isEmpty()) {
                    displayManager.showMessage(
                        localization.getString("rename_folder_dialog_empty_name")
                    )
                } else {
                    renameFolder(entry.folderId, trimmedName)
                }
            }, localization.getString("rename_folder_dialog_cancel"), null
        )
        return true
    }

    override fun share(entry: FolderEntry): Boolean {
        if (!hasConnection()) {
            return true
        }
        // Sharing has no dialog and goes straight to the subclass hook once the connection check
        // passes.
        shareFolder(entry.folderId)
        return true
    }

    /**
     * Open so that subclasses can change how the screen is launched. It skips the connection
     * check, starts nothing when the activity is null, and still returns true.
     */
    open fun openSecureLinkScreen(
        folderId: String,
        folderName: String,
        editMode: Boolean
    ): Boolean {
        val activity = activityProvider()
        if (activity != null) {
            // Builds the intent from the folder id, name and edit flag, then starts it for result
            // with request code 1. That code is the one the activity's result handling will
            // receive.
            val intent = FolderSecureLinkScreen.createIntent(
                folderId,
                folderName,
                editMode,
                activity
            )
            // request code of the secure link screen
            navigationManager.startForResult(
                activity,
                intent,
                1
            )
        }
        return true
    }

    /**
     * These hooks run only after the connection check. All except shareFolder also wait for the
     * user to confirm the dialog, and renameFolder always receives a trimmed, non-empty name.
     */
    abstract fun openTrashFolder(folderId: String)
    abstract fun deleteFolderLink(folderId: String)
    abstract fun renameFolder(folderId: String, name: String)
    abstract fun shareFolder(folderId: String)
}

/*
 * Keeps a contextual action mode in step with the folder list's selection. updateSelection opens
 * the mode when the view state gains a selection and finishes it when the selection empties. On
 * every call it also refreshes the stored counts, the menu and the title. The counts are written
 * after the mode may be started and before invalidate, so onPrepareActionMode reads current
 * values. Menu clicks go to the constructor callbacks, and destroying the mode clears the
 * reference and calls onActionModeDismissed.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

import app.localization.MessageResolver

import com.ethiotelecom.androidsync.R
import com.gallavio.android.controller.BusNotifiedActionModeCallback

class ActionModeController(
    val localization: MessageResolver,
    val onActionModeDismissed: () -> Unit,
    val onSelectAll: () -> Unit,
    val onDeselectAll: () -> Unit,
    val onShareSelected: () -> Unit,
    val onDeleteSelected: () -> Unit,
    val onMoveSelected: () -> Unit,
    val onRemoveSelected: () -> Unit,
    val onDownloadSelected: () -> Unit
) {

    /**
     * Non-null only while a mode is shown; onDestroyActionMode resets it so the next selection
     * starts a fresh mode.
     */
    var actionMode: ActionMode? = null

    var selectedFolderCount: Int = 0
        private set

    var selectedFileCount: Int = 0
        private set

    var visibleItemCount: Int = 0
        private set

    var totalItemCount: Int = 0
        private set

    fun updateSelection(activity: Activity?, state: FoldersViewState) {
        // Finishing leads to onDestroyActionMode, which clears this field and reports the
        // dismissal.
        if (actionMode != null && !state.hasSelection) {
            actionMode?.finish()
        }

        if (actionMode == null && state.hasSelection) {
            // With a null activity no mode starts, but the counts below are still stored.
            actionMode = activity?.startActionMode(object : BusNotifiedActionModeCallback() {
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onCreateActionMode(mode, menu)
                    mode?.menuInflater?.inflate(R.menu.menu_multiselect_folders, menu)
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onPrepareActionMode(mode, menu)
                    val selectedFolders = selectedFolderCount
                    val selectedFiles = selectedFileCount
                    val hasFolderSelection = selectedFolders > 0
                    val hasFileSelection = selectedFiles > 0
                    val singleFolderSelected = selectedFolders == 1 && selectedFiles == 0
                    val fileOnlySelection = !hasFolderSelection && hasFileSelection
                    // Compared with entries.size: with 3 entries, 1 selected folder plus 2
                    // selected files gives 3, so Select all is hidden.
                    val allSelected = selectedFolders + selectedFiles == totalItemCount
                    menu?.findItem(R.id.menuid_multiselect_selectnone)
                        ?.setVisible(hasFolderSelection || hasFileSelection)
                    menu?.findItem(R.id.menuid_multiselect_selectall)?.setVisible(!allSelected)
                    menu?.findItem(R.id.menuid_multiselect_share)
                        ?.setVisible(singleFolderSelected || fileOnlySelection && visibleItemCount != selectedFileCount)
                    menu?.findItem(R.id.menuid_multiselect_delete)
                        ?.setVisible(hasFolderSelection || hasFileSelection)
                    // Moving, downloading and removing from a folder apply only when no folder is selected
                    menu?.findItem(R.id.menuid_multiselect_move)?.setVisible(fileOnlySelection)
                    menu?.findItem(R.id.menuid_multiselect_download)?.setVisible(fileOnlySelection)
                    menu?.findItem(R.id.menuid_multiselect_remove_from_folder)?.setVisible(fileOnlySelection)
                    return true
                }

                override fun onActionItemClicked(mode: ActionMode?, menuItem: MenuItem?): Boolean {
                    super.onActionItemClicked(mode, menuItem)
                    when (menuItem?.itemId) {
                        R.id.menuid_multiselect_selectall -> onSelectAll()
                        R.id.menuid_multiselect_selectnone -> onDeselectAll()
                        R.id.menuid_multiselect_share -> onShareSelected()
                        R.id.menuid_multiselect_delete -> onDeleteSelected()
                        R.id.menuid_multiselect_move -> onMoveSelected()
                        R.id.menuid_multiselect_remove_from_folder -> onRemoveSelected()
                        R.id.menuid_multiselect_download -> onDownloadSelected()
                    }
                    // Every click is reported as handled, even an unmatched id, and the mode stays
                    // open until the selection empties.
                    return true
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    super.onDestroyActionMode(mode)
                    actionMode = null
                    onActionModeDismissed()
                }
            })
        }

        selectedFolderCount = state.selectedFolderGuids.size
        selectedFileCount = state.selectedFilesGuids.size
        visibleItemCount = state.selectedTrackSubsetGuids.size
        totalItemCount = state.entries.size

        // Reruns onPrepareActionMode so menu visibility follows the counts just stored.
        actionMode?.invalidate()
        // A positive total picks the plural count string, for example 3 for one folder and two
        // files; zero falls back to the prompt to select items.
        actionMode?.title = if (selectedFolderCount + selectedFileCount > 0) {
            localization.getQuantityString("actionbar_items_selected", selectedFolderCount + selectedFileCount)
        } else {
            localization.getString("actionbar_select_items")
        }
    }
}

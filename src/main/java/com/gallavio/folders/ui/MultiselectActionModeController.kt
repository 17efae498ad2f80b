/*
 * Keeps a contextual action bar in step with a FolderLinksViewModel state. Each updateState call
 * finishes the bar when nothing is selected or starts it when a selection appears, then stores
 * counts and invalidates the bar. The bar's callback reads those stored counts to show or hide
 * items and routes taps to the constructor lambdas. onDestroyActionMode clears the reference, so
 * the next selection opens a new bar.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.ethiotelecom.androidsync.R
import com.gallavio.android.controller.BusNotifiedActionModeCallback
import folders.links.FolderLinksViewModel
import app.localization.MessageResolver

internal class MultiselectActionModeController(
        private val localization: MessageResolver,
        val onActionModeDismissed: () -> Unit,
        val onSelectAll: () -> Unit,
        val onSelectNone: () -> Unit,
        val onRemoveShareSelected: (selectedCount: Int) -> Unit
) {
    private var actionMode: ActionMode? = null

    var selectedCount: Int = 0
        private set

    var hasSelection: Boolean = false
        private set

    var allSelected: Boolean = false
        private set

    fun setActionMode(actionMode: ActionMode?) {
        this.actionMode = actionMode
    }

    fun updateState(activity: Activity?, state: FolderLinksViewModel.ViewState) {
        if (actionMode != null && !state.hasSelectedItems()) {
            // Nothing selected any more -- dismiss the contextual action bar.
            actionMode?.finish()
        }

        if (actionMode == null && state.hasSelectedItems()) {
            // No contextual action bar yet -- start one now.
            val cabCallback = object : BusNotifiedActionModeCallback() {

                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onCreateActionMode(mode, menu)

                    mode?.menuInflater?.inflate(R.menu.menu_multiselect_shared_items, menu)
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onPrepareActionMode(mode, menu)

                    // Reads the fields updateState last wrote, so after each invalidate the menu
                    // matches the latest state.
                    menu?.findItem(R.id.menuid_multiselect_selectnone)?.isVisible = hasSelection
                    menu?.findItem(R.id.menuid_multiselect_selectall)?.isVisible = !allSelected
                    menu?.findItem(R.id.menuid_multiselect_remove_share)?.isVisible = hasSelection

                    return true
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    super.onActionItemClicked(mode, item)

                    val itemId = item?.itemId
                    when (itemId) {
                        R.id.menuid_multiselect_selectall -> {
                            onSelectAll()
                            return true
                        }
                        R.id.menuid_multiselect_selectnone -> {
                            onSelectNone()
                            return true
                        }
                        R.id.menuid_multiselect_remove_share -> {
                            // Passes the count stored at the last updateState, not one read from
                            // the menu.
                            onRemoveShareSelected(selectedCount)
                            return true
                        }
                        else -> {
                            // Every click, known or not, is reported as handled.
                            return true
                        }
                    }
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    super.onDestroyActionMode(mode)
                    // Clearing the reference lets a later updateState with selected items start a
                    // fresh bar.
                    actionMode = null
                    onActionModeDismissed()
                }
            }

            // Stays null when activity is null, so the next updateState with selected items tries
            // again.
            actionMode = activity?.startActionMode(cabCallback)
        }

        // Counts are stored after any start, so the invalidate below prepares the menu with this
        // state's numbers.
        selectedCount = state.selectedFolders.size
        hasSelection = selectedCount > 0
        // Example: 3 shared and 3 selected gives true and hides Select all; 0 shared with 0
        // selected is also true.
        allSelected = state.sharedFolders.size == selectedCount

        // Update the CAB contents in case it is already displayed.
        actionMode?.invalidate()

        // Update the CAB title.
        actionMode?.title = if (state.selectedFolders.isNotEmpty()) {
            // Quantity string keyed on the selected folder count; with none selected a plain
            // prompt is shown.
            localization.getQuantityString("actionbar_items_selected", state.selectedFolders.size)
        } else {
            localization.getString("actionbar_select_items")
        }
    }
}

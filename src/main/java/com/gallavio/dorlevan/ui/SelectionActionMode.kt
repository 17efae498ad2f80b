/*
 * Drives one ActionMode from a stream of view states. Each call first finishes or starts the mode
 * according to isMultiselect. It then copies the selection size and the all-selected flag into
 * fields that onPrepareActionMode reads whenever the mode is invalidated. User choices go back
 * through the constructor lambdas. onDestroyActionMode clears the mode reference, so a later
 * multiselect state starts a new mode.
 */
package com.gallavio.dorlevan.ui

import android.app.Activity
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import app.localization.MessageResolver
import com.ethiotelecom.androidsync.R
import com.gallavio.android.controller.BusNotifiedActionModeCallback
import dorlevan.DorleVanViewModel

/**
 * Keeps the contextual action bar in step with the shared links selection: it starts in
 * multiselect and finishes when multiselect ends; its delete item gets the selected count.
 */
class SelectionActionMode(
    private val localization: MessageResolver,
    private val onActionModeDismissed: () -> Unit,
    private val onSelectAll: () -> Unit,
    private val onSelectNone: () -> Unit,
    private val onDeleteSelected: (selectedCount: Int) -> Unit
) {
    private var actionMode: ActionMode? = null
    private var selectedCount: Int = 0
    private var allSelected: Boolean = false

    fun updateActionMode(activity: Activity?, state: DorleVanViewModel.ViewState) {
        // finish only asks the mode to end. actionMode becomes null in onDestroyActionMode, which
        // also calls onActionModeDismissed, however the mode was closed.
        if (actionMode != null && !state.isMultiselect) {
            actionMode?.finish()
        }
        if (actionMode == null && state.isMultiselect) {
            // When activity is null no mode starts and actionMode stays null, so the next state
            // that has isMultiselect tries again.
            actionMode = activity?.startActionMode(object : BusNotifiedActionModeCallback() {
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onCreateActionMode(mode, menu)
                    mode?.menuInflater?.inflate(R.menu.menu_multiselect_shared_items, menu)
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onPrepareActionMode(mode, menu)
                    menu?.findItem(R.id.menuid_multiselect_selectnone)?.isVisible = selectedCount > 0
                    // For example, with 3 links all selected, allSelected is true, so select all
                    // hides while select none and remove show. With 0 selected, only select all
                    // shows.
                    menu?.findItem(R.id.menuid_multiselect_selectall)?.isVisible = !allSelected
                    menu?.findItem(R.id.menuid_multiselect_remove_share)?.isVisible = selectedCount > 0
                    return true
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    super.onActionItemClicked(mode, item)
                    when (item?.itemId) {
                        R.id.menuid_multiselect_selectall -> onSelectAll()
                        R.id.menuid_multiselect_selectnone -> onSelectNone()
                        R.id.menuid_multiselect_remove_share -> onDeleteSelected(selectedCount)
                    }
                    return true
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    super.onDestroyActionMode(mode)
                    actionMode = null
                    onActionModeDismissed()
                }
            })
        }
        // The fields are updated before invalidate, so onPrepareActionMode sees the values of this
        // state.
        selectedCount = state.selectedLinks.size
        // An empty list with no selection also counts as all selected (0 == 0), which hides select
        // all.
        allSelected = state.dorleVan.size == selectedCount
        actionMode?.invalidate()
        actionMode?.title = if (selectedCount > 0) {
            localization.getQuantityString("actionbar_items_selected", selectedCount)
        } else {
            localization.getString("actionbar_select_items")
        }
    }
}

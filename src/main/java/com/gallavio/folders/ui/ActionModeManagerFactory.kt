package com.gallavio.folders.ui

import com.gallavio.folders.ClearSelection
import com.gallavio.folders.DeselectAll

/**
 * Builds a new controller on each call. The lambdas read the fragment only when run, so they act
 * on its current state and must not outlive it.
 */
class ActionModeManagerFactory(
    private val fragment: FoldersFragment
) : () -> ActionModeController {

    override fun invoke(): ActionModeController {
        return ActionModeController(
            localization = fragment.localization,
            onExitSelectionMode = {
                fragment.intents.onNext(ClearSelection)
            },
            onSelectAllItems = {
                fragment.intents.onNext(DeselectAll)
            },
            onDeselectAllItems = {
                fragment.intents.onNext(ClearSelection)
            },
            onDeleteSelectedItems = {
                fragment.showTrashSelectedDialog()
            },
            onMoveSelectedItems = {
                fragment.moveSelected()
            },
            onDownloadSelectedItems = {
                fragment.processSelectedItems()
            },
            onShareSelectedItems = {
                fragment.downloadSelected()
            },
            onDeleteItems = { fragment.shareSelected() }
        )
    }

}

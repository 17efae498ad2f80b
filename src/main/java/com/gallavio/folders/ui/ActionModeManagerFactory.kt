/*
 * Builds a fresh ActionModeController for a FoldersFragment on each invoke. It passes the
 * fragment's localization and wires each callback either to an intent pushed onto the fragment's
 * intents stream or to a call on the fragment itself.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.ClearSelection
import com.gallavio.folders.DeselectAll

class ActionModeManagerFactory(
    private val fragment: FoldersFragment
) : () -> ActionModeController {

    override fun invoke(): ActionModeController {
        return ActionModeController(
            localization = fragment.localization,
            onActionModeDismissed = {
                fragment.intents.onNext(ClearSelection)
            },
            onSelectAll = {
                fragment.intents.onNext(DeselectAll)
            },
            onDeselectAll = {
                fragment.intents.onNext(ClearSelection)
            },
            onDeleteSelected = {
                fragment.showTrashSelectedDialog()
            },
            onMoveSelected = {
                fragment.moveSelected()
            },
            onRemoveSelected = {
                fragment.processSelectedItems()
            },
            onDownloadSelected = {
                fragment.downloadSelected()
            },
            onShareSelected = { fragment.shareSelected() }
        )
    }

}

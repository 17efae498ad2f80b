/*
 * Builds the multi-select title from the controller's selection state: a pluralized count once
 * anything is selected, otherwise one of two prompt strings chosen by isSelectionMode.
 */
package app.actionbar

import app.localization.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

class MultiSelectTitleComputer(
    private val controller: FullSourceViewController,
    private val localization: MessageResolver
) : TitleProvider {

    override val title: String
        get() {
            val selectedCount = controller.selectedCount
            val selectionMode = controller.isSelectionMode
            return when {
                // With three items selected, the quantity string receives 3; a count of zero or
                // less falls through to the prompts.
                selectedCount > 0 -> {
                    localization.getQuantityString(
                        "actionbar_items_selected", selectedCount
                    )
                }
                selectionMode -> {
                    localization.getString("actionbar_select_item")
                }
                else -> localization.getString("actionbar_select_items")
            }
        }
}

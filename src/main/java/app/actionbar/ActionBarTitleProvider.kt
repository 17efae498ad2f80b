/*
 * Picks the action bar title from the controller's state: a search with no query typed shows the
 * current filter's display name, multi-select mode shows the computed selection title, and
 * anything else shows the localized app name. Subclasses change only the fallback by overriding
 * defaultTitle.
 */
package app.actionbar

import app.localization.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

/**
 * Provides ActionBar titles for the generic ActionBar path.
 *
 * Priority matters:
 * 1. Active filter context
 * 2. Active multi-select context
 * 3. Default fallback title
 */
open class ActionBarTitleProvider(
    private val controller: FullSourceViewController,
    private val localization: MessageResolver,
    private val multiSelectTitleComputer: MultiSelectTitleComputer =
        MultiSelectTitleComputer(controller, localization)
) : TitleProvider {

    override val title: String
        get() = when {
            // Once a query is typed, this branch is skipped, so the filter name is shown only for
            // an empty search.
            controller.isSearchActive && !controller.hasSearchQuery() -> filterTitle()
            controller.isMultiSelectMode -> multiSelectTitle()
            else -> defaultTitle()
        }

    private fun filterTitle(): String {
        val filter = controller.currentFilter
        return if (filter == null) {
            defaultTitle()
        } else if (controller.isMultiSelectMode) {
            multiSelectTitle()
        } else {
            filter.getDisplayName(localization)
        }
    }

    private fun multiSelectTitle(): String = multiSelectTitleComputer.title

    protected open fun defaultTitle(): String {
        return localization.getString("app_name")
    }
}

package app.actionbar

import app.localization.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

/**
 * Title provider whose default title is built from the tag of the
 * controller's refreshable plugin.
 */
class SourceViewTitleProvider(
    private val controller: FullSourceViewController,
    private val localization: MessageResolver
) : ActionBarTitleProvider(controller, localization) {

    /**
     * The title key gets the plugin's tag as a suffix, so each tag needs a matching string. Filter
     * and multi-select titles are inherited.
     */
    override fun defaultTitle(): String {
        return localization.getStringForSuffix(
            "full_source_view_activity_title",
            controller.syncSource.suffix
        )
    }
}

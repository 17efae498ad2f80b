/*
 * Chooses a title provider by the sync source's id: ids 256 and 512 get SourceViewTitleProvider,
 * whose fallback comes from the source suffix, and all other ids get the app-name fallback.
 */
package app.actionbar

import app.localization.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

object TitleProviderFactory {

    @JvmStatic
    fun create(controller: FullSourceViewController, localization: MessageResolver): TitleProvider {
        return when (controller.syncSource.id) {
            256,
            512 -> {
                SourceViewTitleProvider(controller, localization)
            }
            else -> {
                ActionBarTitleProvider(
                    controller,
                    localization,
                    MultiSelectTitleComputer(controller, localization)
                )
            }
        }
    }
}

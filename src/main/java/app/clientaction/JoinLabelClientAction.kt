/*
 * Copies the join-label query parameters of the action into the controller's global properties and
 * may open a shared screen. Each of token, name and source types is stored independently, and only
 * when present. Navigation depends solely on the source types, which Labels reduces to a category.
 */
package app.clientaction

import app.display.ScreenNavigator
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.Labels
import com.gallavio.util.StringUtil

/**
 * Action created to join a shared label
 */
public class JoinLabelClientAction(
    action: String,
    private val displayManager: ScreenNavigator
) : ClientAction(action) {

    private val joinLabelTokenKey = "joinLabelToken"
    private val sourceNameKey = "sourceName"
    private val sourceTypesKey = "sourceTypes"

    private fun labelFromSourceTypes(sourceTypes: String): String? {
        // The comma-separated list is split as is, so "a,b" becomes ["a", "b"] and an empty string
        // becomes [""]; the returned category may be null.
        return Labels.toCategory(sourceTypes.split(","))
    }

    override fun execute() {
        val params = StringUtil.parseQueryParams(getAction())
        val token: String? = params.get(joinLabelTokenKey)
        if (token != null) {
            val globalProperties = Controller.getGlobalProperties()
            globalProperties.put(Controller.GlobalProperty.JOIN_LABEL_TOKEN, token)
        }

        val sourceName: String? = params.get(sourceNameKey)
        if (sourceName != null) {
            val globalProperties = Controller.getGlobalProperties()
            globalProperties.put(Controller.GlobalProperty.JOIN_LABEL_NAME, sourceName)
        }

        val sourceTypes: String? = params.get(sourceTypesKey)
        if (sourceTypes != null) {
            val globalProperties = Controller.getGlobalProperties()
            globalProperties.put(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES, sourceTypes)
            val sourceCategory = labelFromSourceTypes(sourceTypes)

            // Only the categories "gallery" and "docs" navigate; any other or a null category
            // leaves the values stored without changing screen.
            if ("gallery" == sourceCategory) {
                displayManager.goToScreen(Controller.ScreenID.SHARED_ALBUMS_SCREEN_ID)
            } else if ("docs" == sourceCategory) {
                displayManager.goToScreen(Controller.ScreenID.SHARED_SETS_SCREEN_ID)
            }
        }
    }
}

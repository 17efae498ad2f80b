/*
 * Opens the puzzle screen with the key query parameter of the action copied into a Bundle under
 * the extra "key"; without that parameter it does nothing.
 */
package app.clientaction

import android.os.Bundle
import app.display.ScreenNavigator
import com.gallavio.client.controller.Controller
import com.gallavio.util.StringUtil

/**
 * Action created to display puzzle challenge
 */

public class PuzzleChallengeClientAction(
    action: String,
    private val displayManager: ScreenNavigator
) : ClientAction(action) {

    private val keyKey = "key"

    override fun execute() {
        val params = StringUtil.parseQueryParams(getAction())
        val key: String? = params.get(keyKey)
        if (key != null) {
            val extras = Bundle()
            // Example: key=abc gives the extras {key=abc}.
            extras.putString("key", key)
            displayManager.openScreen(Controller.ScreenID.PUZZLE_SCREEN_ID, extras)
        }
    }
}

/*
 * Builds a PendingIntent that launches an ordered back stack of screens, each resolved to an
 * activity class by ScreenNavigator and given its Bundle when one is present. The first pair ends
 * up at the bottom of the stack and the last one is shown.
 */
package app.transfer

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.display.ScreenNavigator
import com.gallavio.client.controller.Controller
import com.gallavio.util.SecureRandomUtils

data class TransferRouteToScreen(
        private val screenStack: List<Pair<Controller.ScreenID, Bundle?>>
) {

    /**
     * Random per instance, so separate routes are unlikely to share a request code and replace
     * each other's PendingIntent under FLAG_UPDATE_CURRENT; being outside the constructor, it
     * takes no part in equals.
     */
    private val requestCode = SecureRandomUtils.nextRandomInt()

    private fun buildScreenIntent(context: Context, clazz: Class<*>): Intent {
        return Intent(context, clazz).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }

    private fun createPendingIntent(stackBuilder: TaskStackBuilder): PendingIntent {
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun toPendingIntent(context: Context, displayManager : ScreenNavigator): PendingIntent {
        val stackBuilder = TaskStackBuilder.create(context)
        screenStack.forEach { element ->
            val clazz = displayManager.getScreenClass(element.first)
            val intent = buildScreenIntent(context, clazz)
            if (element.second != null) {
                intent.putExtras(element.second!!)
            }
            stackBuilder.addNextIntent(intent)
        }
        return createPendingIntent(stackBuilder)
    }

}

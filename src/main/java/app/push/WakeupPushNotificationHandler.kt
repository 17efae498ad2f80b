/*
 * Shows a wakeup notification and hides it again when a matching refresh message arrives.
 * showNotification registers the shared instance on the message bus for RefreshMessage, applies a
 * fixed timeout list to the platform settings, and shows the notification. receiveMessage triggers
 * hideNotification, which unregisters the handler before hiding the notification.
 */
package app.push

import app.dialog.PlatformLocator
import app.bus.MessageBus
import app.bus.MessageHandler
import com.gallavio.client.controller.Controller
import com.gallavio.client.engine.RefreshMessage
import com.gallavio.util.Logger
import com.gallavio.util.bus.BusMessage

class WakeupPushNotificationHandler : MessageHandler {
    private val tag = "WakeupPushNotificationHandler"

    /**
     * Registration comes first, so a refresh message sent while the notification is being shown
     * already reaches receiveMessage.
     */
    fun showNotification() {
        Logger.info(tag) { showMessage }
        // Listen for refresh messages so that the notification can be hidden later
        MessageBus.getInstance().addHandler(RefreshMessage::class.java, this)

        val freeTimeouts = listOf(2048, 512, 256)
        PlatformLocator.getSettings().onItemsSelected(freeTimeouts)
        Controller.getInstance().getNotificationController().showWakeupNotification()
    }

    private fun hideNotification() {
        Logger.info(tag) { hideMessage }
        MessageBus.getInstance().removeHandler(RefreshMessage::class.java, this)
        Controller.getInstance().getNotificationController().hideWakeupNotification()
    }

    override fun receiveMessage(message: BusMessage) {
        if (message is RefreshMessage) {
            // Only a RefreshMessage whose size is exactly 4 hides the notification. Any other size
            // or message type is ignored.
            if (message.size == 4) {
                hideNotification()
            }
        }
    }

    override fun runOnSeparateThread(): Boolean {
        return true
    }

    private val showMessage: String
        get() = "Showing wakeup push notification"

    private val hideMessage: String
        get() = "Hiding wakeup push notification"

    companion object {
        private var instance: WakeupPushNotificationHandler? = null

        /**
         * Synchronized so that concurrent first calls create one instance, which every later call
         * returns.
         */
        @Synchronized
        fun getInstance(): WakeupPushNotificationHandler {
            if (instance == null) {
                instance = WakeupPushNotificationHandler()
            }
            return instance!!
        }
    }
}

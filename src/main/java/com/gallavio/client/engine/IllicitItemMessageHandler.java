/*
 * Posts a permanent error notification for each illicit-item bus message. The text is a generic
 * localized message when the item has no name, otherwise a detailed template with the item name
 * substituted.
 */
package com.gallavio.client.engine;

import app.bus.MessageHandler;
import app.localization.MessageResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.util.StringUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

public class IllicitItemMessageHandler implements MessageHandler {

    /**
     * Taken from the controller's storage and used to look up every title and message string.
     */
    private MessageResolver localizer;

    public IllicitItemMessageHandler(Controller controller) {
        localizer = controller.getStorage();
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        Logger.debugWith(getLogTag(), () -> describeMessage(msg));

        if (msg instanceof IllicitItemMessage) {
            IllicitItemMessage itemMessage = (IllicitItemMessage) msg;
            showIllicitNotification(itemMessage.getName());
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Returning false asks the bus not to move this handler onto a separate thread.
        return false;
    }

    private static String getLogTag() {
        return "IllicitItemMessageHandler";
    }

    private static String describeMessage(BusMessage msg) {
        return "receiveMessage " + msg;
    }

    private void showIllicitNotification(String itemName) {
        String message;
        // A null or empty name falls back to the generic text, so the placeholder is never filled
        // with nothing.
        if (itemName == null || itemName.isEmpty()) {
            message = localizer.getString("illicit_item_notification_generic_message");
        } else {
            String template = localizer.getString("illicit_item_notification_detailed_message");
            message = StringUtil.replaceAllOccurrences(template, "${ITEM_NAME}", itemName);
        }

        ErrorNotification notification = ErrorNotification.create(
                localizer.getString("notification_action_illicit_item"),
                message,
                ErrorNotification.PersistenceType.PERMANENT
        );
        notification.post();
    }
}

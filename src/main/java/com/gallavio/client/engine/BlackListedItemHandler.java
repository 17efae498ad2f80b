/*
 * Reacts to blacklisted-item bus messages by posting a permanent error notification when the
 * message's file matches this handler's source. receiveMessage filters messages by type,
 * isBlacklisted compares the file with the source's own sync source, and
 * showBlacklistedNotification builds the localized text from the item's name column and the source
 * label.
 */
package com.gallavio.client.engine;

import app.bus.MessageHandler;
import app.localization.MessageResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.storage.Record;
import com.gallavio.util.StringUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

/**
 * Handles the BlackListedItemMessage and post the corresponding notification
 */

public class BlackListedItemHandler implements MessageHandler {

    private final BaseSource source;
    private final MessageResolver localizer;

    public BlackListedItemHandler(BaseSource source, Controller controller) {
        this.source = source;
        this.localizer = controller.getStorage();
    }

    /**
     * Equality uses equals on the source's sync source; a null on either side yields false, so no
     * notification is posted.
     */
    private boolean isBlacklisted(BlackListedItemMessage itemMessage) {
        return (source.getSource() != null && itemMessage.getFile() != null
                ? source.getSource().equals(itemMessage.getFile())
                : false);
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        // The description is passed as a lambda, so the string is only built if the logger invokes
        // it.
        Logger.debugWith(getLogTag(), () -> describeMessage(msg));

        if (msg instanceof BlackListedItemMessage) {
            BlackListedItemMessage itemMessage = (BlackListedItemMessage) msg;

            if (isBlacklisted(itemMessage)) {
                showBlacklistedNotification(itemMessage.getItem());
            }
        }
    }

    private static String getLogTag() {
        return "BlackListedItemMessageHandler";
    }

    private static String describeMessage(BusMessage msg) {
        return "receiveMessage " + msg;
    }

    private void showBlacklistedNotification(Record item) {
        Logger.traceWith(getLogTag(), () -> "sendNotificationMessage");
        // Reads the item's "name" column; this value replaces every ${NAME} placeholder in the
        // localized text below.
        String itemName = item.getString(item.getColumnIndex("name"));

        // Quantity 1 selects the singular form of the string, and the source label selects its
        // suffix variant.
        String message = localizer.getQuantityStringWithSuffix(
                "upload_item_blacklisted_long",
                source.getLabel(),
                1);
        message = StringUtil.replaceAllOccurrences(message, "${NAME}", itemName);

        ErrorNotification notification = ErrorNotification.create(localizer.getString("notification_action_network"),
                message, ErrorNotification.PersistenceType.PERMANENT);
        notification.post();
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}

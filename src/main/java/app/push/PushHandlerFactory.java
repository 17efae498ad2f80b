/*
 * Turns a push payload into a Runnable by parsing its "type" entry into the Push enum and choosing
 * a handler per value. Some handlers read extra payload keys, such as "itemid" and "url". Unknown,
 * missing or unhandled types still produce a Runnable, one that only logs, so callers never get
 * null.
 */
package app.push;

import com.gallavio.client.controller.push.Push;
import com.gallavio.util.Logger;

import java.util.Map;

import app.dialog.PlatformLocator;

public class PushHandlerFactory {

    public static Runnable createHandler(Map<String, ?> pushData) {
        String type = (String) pushData.get("type");
        Push pushType;

        try {
            // valueOf throws for a null type or a name that is not a Push constant. The catch
            // turns that into a logging Runnable instead of failing.
            pushType = Push.valueOf(type);
        } catch (Exception e) {
            return () -> logUnsupported(type);
        }

        switch (pushType) {
            case subscription: return SubscriptionPushHandler.create();
            case highlights: return new HighlightsPushHandler(pushData);
            case label: {
                // A label push becomes a highlights handler only when isHighlightPush accepts the
                // payload; otherwise it just schedules an empty refresh.
                if (HighlightsPushHandler.isHighlightPush(pushData)) {
                    return new HighlightsPushHandler(pushData);
                } else {
                    return EmptyRefreshPushHandler.create();
                }
            }
            // familystatus falls through, so both family types map to the same refreshItems method
            // reference.
            case familystatus:
            case family: return PushHandlerFactory::refreshItems;
            case potd: return new AlveLinPushHandler((String) pushData.get("itemid"));
            case openurl: return OpenUrlPushHandler.createFromPushData(pushData);
            case wakeup: return new WakeupNotificationTask();
            // Reached by any Push value without its own case; the payload is discarded after a
            // debug log.
            default: return () -> logUnhandled(pushType);
        }
    }

    private static String buildUnsupportedMessage(String type) {
        return String.format("The push type %s is not supported, discarding it", type);
    }

    private static void logUnsupported(String type) {
        Logger.debugWith("PushHandlerFactory", () -> buildUnsupportedMessage(type));
    }

    private static void refreshItems() {
        PlatformLocator.getSettings().onItemClicked(1024);
    }

    private static String buildUnhandledMessage(Push pushType) {
        return "unable to handle push type " + pushType;
    }

    private static void logUnhandled(Push pushType) {
        Logger.debugWith("PushHandlerFactory", () -> buildUnhandledMessage(pushType));
    }
}

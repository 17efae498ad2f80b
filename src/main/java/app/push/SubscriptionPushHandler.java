/*
 * When run, logs and then asks settings to schedule a refresh with three flag values: 2048, 512
 * and 256, in that order.
 */
package app.push;

import com.gallavio.util.Logger;

import java.util.ArrayList;

import app.dialog.PlatformLocator;

public class SubscriptionPushHandler implements Runnable {

    public static SubscriptionPushHandler create() {
        return new SubscriptionPushHandler();
    }

    private static String buildLogMessage() {
        return "Starting the refresh process after a subscription change";
    }

    @Override
    public void run() {
        Logger.info("SubscriptionPushHandler", SubscriptionPushHandler::buildLogMessage);

        // Built fresh on each run, so repeated pushes never share or accumulate flags.
        ArrayList<Integer> scheduledFlags = new ArrayList<>();
        scheduledFlags.add(2048);
        scheduledFlags.add(512);
        scheduledFlags.add(256);

        PlatformLocator.getSettings().scheduleRefresh(scheduledFlags);
    }
}

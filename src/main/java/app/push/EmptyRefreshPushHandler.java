/*
 * Runnable that schedules a refresh with an empty flag list. The factory uses it for label pushes
 * that are not highlight pushes.
 */
package app.push;

import java.util.ArrayList;

import app.dialog.PlatformLocator;

public class EmptyRefreshPushHandler implements Runnable {

    public static EmptyRefreshPushHandler create() {
        return new EmptyRefreshPushHandler();
    }

    @Override
    public void run() {
        PlatformLocator.getSettings().scheduleRefresh(new ArrayList<>());
    }
}

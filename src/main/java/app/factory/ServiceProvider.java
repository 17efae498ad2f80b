package app.factory;

import app.navigation.DefaultLauncher;
import app.navigation.Launcher;

/**
 * The app's service locator: screens, workers and controllers get their services here instead of
 * building them. create* methods give a new object on each call.
 */
public final class ServiceProvider {

    private ServiceProvider() {
    }

    public static Launcher createActivityTracker() {
        return new DefaultLauncher();
    }
}

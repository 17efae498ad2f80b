package coordinator;

import com.gallavio.util.Logger;

/**
 * Process-wide coordinator of the app's start. AppInitializer starts it once the network observer
 * runs; starting it again does nothing.
 */
public class StartupCoordinator {

    private static final String TAG_LOG = "StartupCoordinator";

    private static StartupCoordinator instance;

    private boolean started;

    private StartupCoordinator() {
    }

    public static synchronized StartupCoordinator getInstance() {
        if (instance == null) {
            instance = new StartupCoordinator();
        }
        return instance;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Logger.info(TAG_LOG, StartupCoordinator::startedMessage);
    }

    private static String startedMessage() {
        return "Startup coordinator started";
    }
}

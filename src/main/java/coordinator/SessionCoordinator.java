package coordinator;

import com.gallavio.util.Logger;

/**
 * Process-wide coordinator of the user's session. AppInitializer starts it once the network observer
 * runs; starting it again does nothing.
 */
public class SessionCoordinator {

    private static final String TAG_LOG = "SessionCoordinator";

    private static SessionCoordinator instance;

    private boolean started;

    private SessionCoordinator() {
    }

    public static synchronized SessionCoordinator getInstance() {
        if (instance == null) {
            instance = new SessionCoordinator();
        }
        return instance;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Logger.info(TAG_LOG, SessionCoordinator::startedMessage);
    }

    private static String startedMessage() {
        return "Session coordinator started";
    }
}

package app.media4;

import java.util.concurrent.ExecutorService;

/**
 * The transfer side's shared background pool, built on first use and shut down with the
 * TransferManager.
 */
final class BackgroundExecutor {

    private static ExecutorService executor;

    private BackgroundExecutor() {
    }

    static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = ExecutorFactory.createExecutor("BackgroundExecutor");
        }
        return executor;
    }

    static synchronized void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}

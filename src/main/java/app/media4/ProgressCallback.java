package app.media4;

/**
 * Used to report progress back to the caller of a long running method.
 */
public interface ProgressCallback extends Callback {

    /**
     * Notifies the client of method execution progress.
     *
     * @param percent long running operation progress.
     */
    void onProgress(long percent);
}

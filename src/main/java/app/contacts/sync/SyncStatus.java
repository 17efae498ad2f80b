package app.contacts.sync;

/**
 * Reports the status of a synchronization process.
 */
public interface SyncStatus {

    /**
     * Retrieves the error messages of the synchronization process.
     *
     * @return An array of error messages.
     */
    String[] getErrors();

    /**
     * Retrieves the current state of the synchronization process.
     *
     * @return An integer representing the current synchronization state.
     */
    int getState();

    /**
     * Indicates whether the synchronization process is currently running.
     *
     * @return {@code true} if the synchronization is running; {@code false} otherwise.
     */
    boolean isRunning();

    /**
     * Retrieves a message about the current status of the synchronization process.
     *
     * @return A string message describing the synchronization status.
     */
    String getMessage();

    /**
     * Indicates whether the synchronization process has completed.
     *
     * @return {@code true} if the synchronization is complete; {@code false} otherwise.
     */
    boolean isComplete();

    /**
     * Indicates whether the synchronization process has been cancelled.
     *
     * @return {@code true} if the synchronization has been cancelled; {@code false} otherwise.
     */
    boolean isCancelled();
}

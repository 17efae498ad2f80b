/*
 * Contract for storing a runnable to be run for a given request id.
 */
package app.display;

public interface ResultRunnableHolder {
    void setRunnableForResult(Runnable run, int requestID);
}

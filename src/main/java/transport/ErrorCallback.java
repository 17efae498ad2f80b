/*
 * Callback that receives an Exception; it is passed to Transport.sendWithCallback.
 */
package transport;

public interface ErrorCallback {
    void onError(Exception e);
}

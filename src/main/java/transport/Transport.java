/*
 * Sends typed events and can report send failures to an ErrorCallback.
 */
package transport;

public interface Transport<T> {
    void send(Event2<T> paramEvent);

    void sendWithCallback(Event2<T> paramEvent, ErrorCallback paramErrorCallback);
}

/*
 * Produces a named Transport for a message type, using a Transformer to turn payloads into bytes,
 * with an optional Encoding.
 */
package transport;

public interface TransportFactory {

    <T> Transport<T> getTransport(String name, Class<T> messageType,
                                  Encoding encoding, Transformer<T, byte[]> transformer);

    @Deprecated
    <T> Transport<T> getTransport(String name, Class<T> messageType,
                                  Transformer<T, byte[]> transformer);
}

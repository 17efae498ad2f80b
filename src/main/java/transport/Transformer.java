/*
 * Converts a payload of type T into a value of type U.
 */
package transport;

public interface Transformer<T, U> {
    U apply(T payload);
}

package app.util;

/**
 * Receives one value: a choice picked in a dialog, an id that was found, a result.
 */
public interface Callback<T> {
    void accept(T value);
}

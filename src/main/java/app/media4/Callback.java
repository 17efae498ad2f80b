package app.media4;

/**
 * Base of the callbacks handed to long running methods.
 */
public interface Callback {
}

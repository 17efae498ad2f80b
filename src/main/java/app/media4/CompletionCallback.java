/*
 * Single-method callback taking no arguments and returning nothing, usable as a lambda target.
 */
package app.media4;

public interface CompletionCallback {
	void onComplete();
}

/*
 * Alias of LoginScreen that adds no members of its own.
 */
package app.display;

public interface LoginScreenContract extends LoginScreen {
}

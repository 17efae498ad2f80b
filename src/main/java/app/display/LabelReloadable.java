/*
 * Contract for a component that reloads its label when asked.
 */
package app.display;

public interface LabelReloadable {
    void reloadLabel();
}

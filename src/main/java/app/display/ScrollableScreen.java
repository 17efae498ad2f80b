/*
 * Contract for a screen that can scroll back to its top.
 */
package app.display;

public interface ScrollableScreen {
    void scrollToTop();
}

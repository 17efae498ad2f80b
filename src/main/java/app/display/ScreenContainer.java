/*
 * Lifecycle contract for a container that can be resumed, paused or destroyed and exposes its UI
 * object.
 */
package app.display;

public interface ScreenContainer {
    void resume();
    void pause();
    void destroy();

    Object getContainerUiScreen();
}

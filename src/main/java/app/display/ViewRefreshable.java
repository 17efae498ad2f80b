/*
 * Screen contract that updates its displayed view on request.
 */
package app.display;

public interface ViewRefreshable extends BaseScreen {
    void updateView();
}

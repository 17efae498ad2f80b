/*
 * Main screen contract, also a ViewHost. It controls the drawer, title, bottom-bar selection,
 * drawer-idle runnable, session reporting and closing.
 */
package app.display;

import app.view.ViewHost;

public interface MainScreen extends BaseScreen, ViewHost {

    void hideDrawer();

    void setTitle(String title);

    void setSelectedBottomBarItemId(int selectedBottomBarItemId);

    int getSelectedItemPluginId();

    void setDrawerIdleRunnable(Runnable run);

    void reportSessionToMonitor();

    void close();
}

/*
 * Backs the connections screen that lists external services. The constructor pulls configuration,
 * localization, the navigator and one sync source from the Controller, and fills the screen with
 * all services from the media controller. Pressing a service opens its connection view when the
 * service has an import source among that sync source's keys, and its settings screen otherwise.
 * Both screens receive the service name as a parameter. The lifecycle callbacks do nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

import app.dropped.ExternalService;

import java.util.HashMap;
import java.util.Map;

import app.localization.MessageResolver;

import app.plugins.SyncSource;

import app.display.ScreenNavigator;
import app.display.ConnectionsScreen;
import app.display.BaseScreen;

public class MyConnectionsScreenController implements ScreenLifecycleController {
    /**
     * Set only by openServiceConnection; it stays null until a connection view has been opened.
     */
    private String selectedServiceName;
    private final ConnectionsScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final MessageResolver localization;
    private final ScreenNavigator displayManager;
    private final SyncSource sourcePlugin;

    public MyConnectionsScreenController(ConnectionsScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        configuration = controller.getConfiguration();
        localization = controller.getStorage();
        displayManager = controller.getConnectionProvider();
        sourcePlugin = controller.getTaskQueue().getSourceById(2048);
        screen.setMyConnections(controller.getMediaController().loadAllServices());
    }

    @Override
    public void onResume() {}

    public String getHeaderTitle() {
        return localization.getString("my_connections_header_title");
    }

    public String getMenuTitle() {
        return controller.getStorage().getString("menu_my_connections");
    }

    @Override
    public void onCreate(BaseScreen uiScreen) {}

    public String getSelectedServiceName() {
        return selectedServiceName;
    }

    public boolean isServiceEnabled(ExternalService service) {
        // A null service counts as not enabled.
        return service != null && service.hasAnyImportSource(sourcePlugin.getKeys());
    }

    public void servicePressed(ExternalService service) {
        if (com.gallavio.util.Logger.isLoggable(3)) {
            com.gallavio.util.Logger.debug("MyConnectionsScreenController", "servicePressed: " + service.getServiceName());
        }
        if (isServiceEnabled(service)) {
            openServiceConnection(service);
        } else {
            openServiceSettings(service);
        }
    }

    /**
     * Persists the checkbox at once rather than waiting for a later save.
     */
    public void setMyConnectionsOption(boolean value) {
        configuration.setMyConnectionsCheckbox(value);
        configuration.saveToStorage();
    }

    public void openServiceSettings(ExternalService service) {
        Map<String, Object> params = new HashMap<>();
        params.put("SERVICE_NAME_PARAM", service.getServiceName());
        displayManager.startScreen(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, screen, params);
    }

    public void openServiceConnection(ExternalService service) {
        selectedServiceName = service.getServiceName();
        Map<String, Object> params = new HashMap<>();
        params.put("SERVICE_NAME_PARAM", selectedServiceName);
        // The parent screen travels as the enum ordinal, an int, not as the ScreenID itself.
        params.put("PARENT_VIEW_PARAM", Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID.ordinal());
        displayManager.startScreen(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, params);
    }

    @Override
    public void onPause() {}
}

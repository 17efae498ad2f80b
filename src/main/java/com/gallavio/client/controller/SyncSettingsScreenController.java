/*
 * Backs the sync settings screen. applySettings loads current settings into the
 * SettingsController, and saveChanges writes the user's choices back to Configuration and to the
 * analytics preferences. sendLog sends the log behind a progress dialog and shows a result
 * message. Visible items are computed once in the constructor from the item factory and, when
 * enabled, apply themselves to the configuration on save. The pending progress id is static, so
 * all instances share it.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Logger;

import analytics.AnalyticsManager;

import app.display.ConfigurableState;
import app.display.ScreenNavigator;
import app.display.SettingsController;

import app.localization.MessageResolver;

import app.plugins.SourceManager;

import java.util.Enumeration;
import java.util.Vector;

public class SyncSettingsScreenController {

    private final Controller controller;
    protected MessageResolver strings;
    protected ScreenNavigator dialogs;

    private final Customization customization;
    private final Configuration configuration;
    protected final SettingsController itemFactory;
    private final Activity activity;
    private Vector<ConfigurableState> visibleItems = null;

    /**
     * -1 means no progress dialog is pending; being static, the value is shared across instances.
     */
    private static int pendingRequestId = -1;

    public SyncSettingsScreenController(Controller controller,
                                        SettingsController itemFactory,
                                        boolean isPrivacySettings,
                                        Activity activity) {

        // Takes customization, configuration and the task queue from the controller before
        // delegating.
        this(controller,
                controller.getCustomization(),
                controller.getConfiguration(),
                controller.getTaskQueue(),
                itemFactory,
                isPrivacySettings,
                activity);
    }

    public SyncSettingsScreenController(Controller controller,
                                        Customization customization,
                                        Configuration configuration,
                                        SourceManager sources,
                                        SettingsController itemFactory,
                                        boolean isPrivacySettings,
                                        Activity activity)
    {
        this.controller = controller;
        this.strings = controller.getStorage();
        this.dialogs = controller.getConnectionProvider();
        this.customization = customization;
        this.configuration = configuration;
        this.itemFactory = itemFactory;
        this.activity = activity;

        // Runs in the constructor, so visibleItems is set before any public method can use it.
        computeVisibleItems(isPrivacySettings);
    }

    private void computeVisibleItems(boolean isPrivacySettings) {

        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Computing list of visible items");
        }

        visibleItems = new Vector<ConfigurableState>();

        // The list holds at most one item, and a null from the factory leaves it empty.
        ConfigurableState feature = itemFactory.createConfigurable(isPrivacySettings);
        if (feature != null) {
            visibleItems.addElement(feature);
        }
    }

    public void applySettings() {
        // Each customization flag chooses which factory call runs; e.g. a roaming support of 0
        // calls enableLog instead of setting the roaming mode.
        if (customization.isLogSectionEnabled()) {
            itemFactory.setViewLogLevel(configuration.getLogLevel());
        } else {
            itemFactory.saveSettings();
        }
        if(!customization.isMonitorEnabled()){
            itemFactory.showMonitor();
        }
        if (customization.getRoamingSupport() != 0) {
            itemFactory.setRoamingMode(configuration.getRoamingSaver());
        } else {
            itemFactory.enableLog();
        }
        // With the monitor disabled by customization the factory refreshes its settings, after
        // showMonitor above; otherwise the control mirrors the stored analytics preference.
        if (!customization.isMonitorEnabled()) {
            itemFactory.refreshSettings();
        } else {
            itemFactory.setMonitorEnabled(AnalyticsManager.preferences.isAnalyticsEnabled());
        }
        itemFactory.setLockScreenBackground(configuration.isLockScreenWallpaper());
    }

    public void saveChanges() {
        if (Logger.isLoggable(2)) {
            Logger.debugWith(TAG_LOG, SyncSettingsScreenController::getSavingMessage);
        }

        configuration.setBandwidthSaverStatus(itemFactory.getBandwidthSaverStatus());
        configuration.setRoamingSaver(itemFactory.getRoamingStatus());
        configuration.setLogLevel(itemFactory.getViewLogLevel());
        AnalyticsManager.preferences.setAnalyticsEnabled(itemFactory.getIsMonitorEnabled());
        // The wallpaper setting acts only when its value flips: turning it on calls applyChanges,
        // turning it off calls resetDefaults, and an unchanged value calls neither. The comparison
        // must happen before the value is written below.
        if(itemFactory.getLockScreenBackgroundStatus() && itemFactory.getLockScreenBackgroundStatus() != configuration.isLockScreenWallpaper()) {
            itemFactory.applyChanges();
        } else if(!itemFactory.getLockScreenBackgroundStatus() && itemFactory.getLockScreenBackgroundStatus() != configuration.isLockScreenWallpaper()) {
            itemFactory.resetDefaults();
        }
        configuration.setLockScreenWallpaper(itemFactory.getLockScreenBackgroundStatus());

        if (visibleItems != null) {
            Enumeration<ConfigurableState> items = visibleItems.elements();
            while (items.hasMoreElements()) {
                ConfigurableState item = items.nextElement();
                // Disabled items leave the configuration untouched.
                if (item.isEnabled()) {
                    item.applyConfiguration(configuration);
                }
            }
        }

        // Notifies once, after every field and item has been written.
        configuration.notifyChanged();
    }

    public void sendLog() {
        new SendLogController(controller).send(new SendLogController.SendLogListener() {
            @Override
            public void onStarted() {
                String waitMessage = strings.getString("sendlog_waiting");
                startPendingProgress(waitMessage);
            }

            @Override
            public void onCompleted(int exitCode) {

                String resultMessage;
                // Exit code 0 means success and -2 means not supported; any other code gets the
                // generic error.
                switch (exitCode) {
                    case 0:
                        resultMessage = strings.getString("sendlog_success");
                        break;
                    case -2:
                        resultMessage = strings.getString("sendlog_not_supported");
                        break;
                    default:
                        resultMessage = strings.getString("sendlog_generic_error");
                        break;
                }

                dismissPendingProgress();
                showToastMessage(resultMessage);
            }
        });
    }

    public void openWatchfolderSelection() {
        Controller.getInstance().getConnectionProvider().goToScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }


    private void dismissPendingProgress() {
        int requestId = pendingRequestId;
        if (requestId != -1) {
            // Dismissal goes through startActivityForResult with the stored id, and the reset to
            // -1 makes a second completion do nothing.
            dialogs.startActivityForResult(activity, requestId);
            pendingRequestId = -1;
        }
    }

    private void showToastMessage(String resultMessage) {
        dialogs.showMessage(resultMessage);
    }

    private void startPendingProgress(String waitMessage) {
        // The id from getStatusCode is kept for dismissPendingProgress; a later start overwrites
        // an earlier pending id.
        pendingRequestId = dialogs.getStatusCode(activity, waitMessage);
    }

    static final String TAG_LOG = "SyncSettingsScreenController";

    private static String getSavingMessage() {
        return "Saving sync settings";
    }
}

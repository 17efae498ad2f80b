/*
 * Records whether a configuration change message has arrived and reports it as a
 * WATCHFOLDER_CONF_CHANGED analytics event when register() is called. unregister() clears the
 * flag, and receiveMessage sets it only for ConfigurationChangeMessage.
 */
package com.gallavio.client.controller;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

import analytics.AnalyticsManager;

import app.bus.MessageBus;
import app.bus.MessageHandler;

import analytics.Analytics2;

/**
 * The watch folder selection surface specific controller.
 */
public class WatchFolderSelectionScreenController
implements MessageHandler {

    private final Analytics2 analytics;
    private boolean configChanged;

    /**
     * The default constructor uses AnalyticsManager.monitor; the protected one accepts any
     * Analytics2.
     */
    public WatchFolderSelectionScreenController() {
        this(AnalyticsManager.monitor);
    }

    protected WatchFolderSelectionScreenController(
            Analytics2 analytics) {
        super();
        this.analytics=analytics;
    }


    private void onConfigurationChanged() {
        Logger.debugWith("WatchFolderSelectionScreenController",() -> configChangedMessage());
        configChanged = true;
    }

    private void sendConfigChangeEvent() {
        Logger.debugWith("WatchFolderSelectionScreenController",() -> configChangeReportMessage());
        analytics.trackEvent(
                Event.WATCHFOLDER_CONF_CHANGED);
    }

    public void register() {
        MessageBus.getInstance().removeHandler(Configuration.ConfigurationChangeMessage.class, this);
        // The flag is not cleared here, so each register() call sends the event again until
        // unregister() resets it.
        if (configChanged) {
            sendConfigChangeEvent();
        }
    }

    public void unregister() {
        MessageBus.getInstance().addHandler(Configuration.ConfigurationChangeMessage.class, this);
        configChanged = false;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof Configuration.ConfigurationChangeMessage) {
            onConfigurationChanged();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Returning false asks the bus for delivery on the posting thread rather than a separate
        // one.
        return false;
    }

    private static String configChangedMessage() {
        return "Configuration has been changed";
    }

    private static String configChangeReportMessage() {
        return "Auto-Upload configuration changed is reported.";
    }

}

package com.gallavio.client.controller;

/**
 * Base of the Controller: holds the notification controller that screens and handlers report
 * through (the "appender").
 */
public abstract class AppLogger {

    protected NotificationController appender;

    public NotificationController getNotificationController() {
        return appender;
    }
}

package com.gallavio.client.controller;

/**
 * Supplies the trigger types as a stream of NotificationTriggerFactory.Type values.
 */
public interface NotificationTriggerProvider {
    io.reactivex.rxjava3.core.Maybe<NotificationTriggerFactory.Type> observeTriggerTypes();
}

package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message, without payload, telling the highlights screen that the "new today" feature is
 * announced.
 */
public class NewTodayFeatureMessage extends BusMessage {
}

/*
 * Immutable bus message pairing an ExternalService with a status text; only the text has a getter.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import app.dropped.ExternalService;

public class ServiceImportStatusChangedMessage extends BusMessage {

    private final ExternalService service;
    private final String message;

    public ServiceImportStatusChangedMessage(ExternalService service, String message) {
        this.service = service;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

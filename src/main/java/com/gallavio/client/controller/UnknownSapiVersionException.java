package com.gallavio.client.controller;

/**
 * Thrown when the server's SAPI version is not known, so that a feature check can tell "unknown"
 * apart from "too old".
 */
public class UnknownSapiVersionException extends Exception {

    public UnknownSapiVersionException(String message) {
        super(message);
    }
}

/*
 * Declares one no-argument callback, onDone, carrying no result or error.
 */
package com.gallavio.client.controller;

public interface OperationCallback {
    void onDone();
}

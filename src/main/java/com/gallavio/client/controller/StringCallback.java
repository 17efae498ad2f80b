package com.gallavio.client.controller;

/**
 * Callback receiving a string value.
 */
public interface StringCallback {
    /**
     * Single abstract method, so a lambda can implement this callback.
     */
    void onValue(String value);
}

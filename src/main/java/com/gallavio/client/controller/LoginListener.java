package com.gallavio.client.controller;

/**
 * An interface to handle the user login event.
 *
 */
public interface LoginListener {
    /**
     * A login attempt is succeeded
     */
    void onLoginSuccessful();
}

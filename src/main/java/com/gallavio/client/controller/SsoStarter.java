package com.gallavio.client.controller;

/**
 * Starts the upgrade flow outside the app (the external upgrade page reached with the SSO id).
 */
public interface SsoStarter {

    void start();
}

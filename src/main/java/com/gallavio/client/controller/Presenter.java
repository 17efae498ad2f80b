/*
 * Contract for a presenter that reacts to view refresh events and is released by destroy.
 */
package com.gallavio.client.controller;

import app.display.ViewRefreshable;

public interface Presenter {

    void handleEvent(ViewRefreshable event);

    void destroy();
}

/*
 * Callbacks for resume and pause, and for events that carry a BaseScreen.
 */
package com.gallavio.client.controller;

import app.display.BaseScreen;

public interface ControllerListener {
    void onResume();
    void onEvent(BaseScreen screen);
    void onPause();
}

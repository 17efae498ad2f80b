package com.gallavio.client.controller;

import app.display.BaseScreen;

/**
 * A screen controller that follows its screen's lifecycle.
 */
public interface ScreenLifecycleController {

    void onCreate(BaseScreen uiScreen);

    void onResume();

    void onPause();
}

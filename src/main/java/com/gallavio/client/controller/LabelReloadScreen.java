package com.gallavio.client.controller;

import app.display.LabelReloadable;
import app.display.OptionsMenuScreen;
import app.plugins.SyncSource;

public class LabelReloadScreen extends SourceLabelFilteredViewController {


    public LabelReloadScreen(Controller controller, OptionsMenuScreen parentMenu, SyncSource source, long id, ActivityEventHandler eventHandler) {
        super(controller, parentMenu, source, id, eventHandler);
    }


    /**
     * Runs the parent's handling first. The view must implement LabelReloadable, or the cast
     * throws ClassCastException.
     */
    @Override
    protected void onLabelUpdated() {
        super.onLabelUpdated();
        ((LabelReloadable) view).reloadLabel();
    }
}

package com.gallavio.android.controller;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import app.bus.MessageBus;

/**
 * An implementation of {@link ActionMode.Callback} that notifies about the action
 * mode creation and destruction using the internal {@link MessageBus}.
 */
public class BusActionModeCallback implements ActionMode.Callback {

    /**
     * Every destroy posts the same singleton message, so listeners cannot tell which mode ended.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        MessageBus.getInstance().post(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.INSTANCE);
    }

    /**
     * Returning false asks the framework to abort the mode; a subclass has to return true for the
     * mode to start.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MessageBus.getInstance().post(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.INSTANCE);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }
}

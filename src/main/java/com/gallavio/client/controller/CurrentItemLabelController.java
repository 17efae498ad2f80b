/*
 * Applies a label change to the current item of a CurrentItemScreen and then closes the screen,
 * reading the item id, label and plugin from that screen.
 */
package com.gallavio.client.controller;

import app.plugins.SyncSource;

import com.gallavio.client.source.Label;

import views.CurrentItemScreen;

import java.util.Vector;

public class CurrentItemLabelController {
    private CurrentItemScreen screen;

    public CurrentItemLabelController (CurrentItemScreen screen){
        this.screen = screen;
    }

    /**
     * Does nothing when the label is null or when the connection provider reports no pending
     * actions. Otherwise it wraps the single id in a one-element vector and passes it to
     * RemoveFromLabelHandler.
     */
    private void applyLabel(Long itemId, Label modifiedLabel, SyncSource source) {
        if (modifiedLabel == null ||
                !Controller.getInstance().getConnectionProvider().hasPendingActions()) {
            return;
        }

        Vector<Long> ids = new Vector<Long>(1);
        ids.add(itemId);

        RemoveFromLabelHandler handler =
                new RemoveFromLabelHandler(source);
        handler.removeItemsFromLabel(ids, modifiedLabel, screen);
    }

    /**
     * Applies the label change of the current item and then closes the screen.
     */
    public void applyAndFinish() {
        applyLabel(screen.getCurrentItemId(), screen.getLabelFilter(), screen.getRefreshablePlugin());

        // The screen is closed whether or not applyLabel did anything.
        screen.finish();
    }
}

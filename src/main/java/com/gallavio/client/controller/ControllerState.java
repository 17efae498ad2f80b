/*
 * Holds shared controller state: a notification controller, a labels sync manager and a set of
 * selected ids, the last two created on first access.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelsSyncManager;

import java.util.HashSet;
import java.util.Set;

public class ControllerState {

    protected NotificationController state;

    protected LabelsSyncManager sourceManager;

    private Set<Long> selectedIds;

    /**
     * Returns the same mutable set on every call, so additions made by callers persist.
     */
    public Set<Long> getSelectedIds() {
        if (selectedIds == null) {
            selectedIds = new HashSet<>();
        }

        return selectedIds;
    }

    public LabelsSyncManager getSourceManager() {
        if (sourceManager == null) {
            sourceManager = new LabelsSyncManager();
        }

        return sourceManager;
    }

    public NotificationController getState() {
        return state;
    }
}

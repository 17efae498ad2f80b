package com.gallavio.client.controller;

import android.content.Intent;

import app.plugins.SyncSource;

import java.util.List;

/**
 * Base interface for objects that handle the activity results.
 */

public interface ActivityResultHandler {
    /**
     * Called with the result of an activity.
     * @param requestCode identifies the request that was sent.
     * @param resultCode identifies the result of the activity.
     * @param data may contain the result (or more info about it).
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Callback used to inform about the result of an action performed on items.
     * @param remoteIds the ids of the items that were affected by the ended action
     * @param source the source of the items
     * @return whether the items action was handled
     */
    boolean onItemsAction(List<Long> remoteIds, SyncSource source);
}

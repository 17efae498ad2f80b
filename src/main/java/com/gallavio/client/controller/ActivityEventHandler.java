/*
 * Callback contract through which an activity hands item selections, label changes and activity
 * results to a handler.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import com.gallavio.client.source.Label;

import java.util.List;

import app.plugins.SyncSource;

public interface ActivityEventHandler {

    public boolean onSelectionConfirmed(List<Long> selectedItems, SyncSource adapter);

    public void onLabelChanged(Label label);

    public void onActivityResult(int requestCode, int resultCode, Intent data);
}

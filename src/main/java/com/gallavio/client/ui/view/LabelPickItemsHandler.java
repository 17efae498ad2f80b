package com.gallavio.client.ui.view;

import com.gallavio.client.source.Label;

/**
 * A label screen that opens the item picker: to create a label, add items to it, or pick its cover.
 */
public interface LabelPickItemsHandler {

    enum LaunchPickItemOption { CREATE, ADD_TO, SET_COVER }

    void launchPickItemsActivity(Label label, LaunchPickItemOption option);
}

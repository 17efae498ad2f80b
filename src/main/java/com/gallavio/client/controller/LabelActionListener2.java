/*
 * Notified when a label is added or removed under a key, or selection clears.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

public interface LabelActionListener2 {

    void onLabelRemoved(Label label, String key);

    void onLabelAdded(Label label, String key);

    void onSelectionCleared();
}

/*
 * Callbacks for actions performed on a label: selecting, opening, creating, renaming, updating
 * with options, toggling, removing, deleting and sharing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import options.LabelOptions;

public interface LabelActionListener {

    void onLabelSelected(Label label);

    void onLabelOpened(Label label);

    void onLabelCreated(Label label);

    void promptLabelNameAndRename(Label label);

    void onLabelUpdated(Label label, LabelOptions options);

    void onLabelToggled(Label label, boolean enabled);

    void onLabelRemoved(Label label);

    void onLabelDeleted(Label label);

    void onLabelShared(Label label);
}

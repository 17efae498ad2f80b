package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus message telling that a highlight was saved as the given label.
 */
public class HighlightSavedMessage extends BusMessage {

    private final Label label;

    public HighlightSavedMessage(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }
}

/*
 * Posts a list of new highlight labels to the shared message bus as one NewHighlightsBusMessage.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import app.bus.MessageBus;

import java.util.List;

public class NewHighlightsNotifier {

    public void publishHighlights(List<Label> newHighlights) {
        MessageBus.getInstance().post(new NewHighlightsBusMessage(newHighlights));
    }
}

/*
 * Bus handler that turns each LabelMembershipBusMessage into a metadataChanged call on its
 * listener. It ignores every other message type, and does nothing while no listener is set.
 */
package com.gallavio.client.controller;

import app.bus.MessageHandler;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.bus.BusMessage;

public class LabelMembershipReceiver implements MessageHandler {

    private MetadataChangeListener listener;

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveMessage(BusMessage message) {

        if(!(message instanceof LabelMembershipBusMessage)) {
            return;
        }

        if (listener != null) {
            listener.metadataChanged();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Asks the bus to deliver off the posting thread, so metadataChanged runs off that thread
        // too.
        return true;
    }

}

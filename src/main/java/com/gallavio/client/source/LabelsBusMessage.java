package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message telling that a label was updated or deleted.
 */
public class LabelsBusMessage extends BusMessage {

    private final long labelId;
    private final Action action;

    public LabelsBusMessage(long labelId, Action action) {
        this.labelId = labelId;
        this.action = action;
    }

    public long getLabelId() {
        return labelId;
    }

    public Action getAction() {
        return action;
    }
}

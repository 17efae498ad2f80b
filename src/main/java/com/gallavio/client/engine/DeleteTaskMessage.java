/*
 * Bus message tagged with an int type, with a vector of item ids attached after construction;
 * ItemsDeleteTask posts it with type 1.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import java.util.Vector;

/**
 * DeleteTaskMessage contains relevant informations on a deleted item
 */
public class DeleteTaskMessage extends BusMessage {

    private int type;
    private Vector<Long> ids;

    public DeleteTaskMessage(int type) {
        super();
        this.type = type;
    }

    /**
     * Stores the given vector reference directly, without copying it.
     */
    public void setIds(Vector<Long> ids) {
        this.ids = ids;
    }
}

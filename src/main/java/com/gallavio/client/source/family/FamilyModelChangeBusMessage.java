/*
 * Carries one family state change on the message bus as a pair of states, the one before and the
 * one after, set at construction and read through getters.
 */
package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

import app.family.FamilyState;

public class FamilyModelChangeBusMessage extends BusMessage {

    private FamilyState oldModel;
    private FamilyState newModel;

    /**
     * Both references are stored as given, with no null check.
     */
    public FamilyModelChangeBusMessage(FamilyState oldModel, FamilyState newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    public FamilyState getNewModel() {
        return newModel;
    }

    public FamilyState getOldModel() {
        return oldModel;
    }
}

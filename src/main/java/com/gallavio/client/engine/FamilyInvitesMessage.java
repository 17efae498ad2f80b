package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted by InviteFamilyTask when a family invitation request ends: result 1 with the server's
 * action token and the invited addresses, 0 when the request failed.
 */
public class FamilyInvitesMessage extends BusMessage {

    private final int result;
    private final String actionToken;
    private String[] invitees = new String[0];

    public FamilyInvitesMessage(int result) {
        this(result, null);
    }

    public FamilyInvitesMessage(int result, String actionToken) {
        this.result = result;
        this.actionToken = actionToken;
    }

    public int getResult() {
        return result;
    }

    public String getActionToken() {
        return actionToken;
    }

    public String[] getInvitees() {
        return invitees;
    }

    public void setInvitees(String[] invitees) {
        this.invitees = invitees;
    }
}

/*
 * Sends family invitations in the background and stores the pending invites that FamilyHelper
 * returns. A SapiException becomes a SAPI error on the base task, and any other exception becomes
 * a generic error. The context-only constructor installs a callback that posts a
 * FamilyInvitesMessage on the MessageBus. On success the message carries status 1, the result and
 * the invitee list; on failure it carries status 0.
 */
package com.gallavio.android.controller;

import android.content.Context;

import app.bus.MessageBus;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.sapisync.SapiException;

import java.util.Arrays;
import java.util.Vector;

public class InviteFamilyTask extends SapiAsyncTask<String> {

    private String[] invitees = new String[0];
    
    @Override
    protected String getActionName() {
        return "invitefamily";
    }
    
    @Override
    protected Void doInBackground(String... aInvitees) {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        // The invitees are kept in a field so the default callback can attach them to the success
        // message. The field holds an empty array until this method runs.
        invitees = aInvitees;
        Vector<String> vInvites = new Vector<String>(Arrays.asList(aInvitees));
        try {
            familyHelper.updatePendingInvites(familyHelper.sendInvites(vInvites));
        } catch (SapiException e) {
            setSapiError(e);
        } catch (Exception e) {
            setGenericError();
        }
        return null;
    }

    public InviteFamilyTask(Context context, ActionCallback aCallback) {
        super(context, aCallback);
    }

    public InviteFamilyTask(Context context) {
        super(context);

        callback = new ActionCallback() {
            @Override
            public void onSuccess(String result) {
                FamilyInvitesMessage msg = new FamilyInvitesMessage(1, result);
                msg.setInvitees(invitees);
                MessageBus.getInstance().post(msg);
            }

            @Override
            public void onFailure() {
                FamilyInvitesMessage msg = new FamilyInvitesMessage(0);
                MessageBus.getInstance().post(msg);
            }
        };
    }
}

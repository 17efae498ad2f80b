/*
 * Removes pending family invites for the given email addresses in the background. It then stores
 * the updated pending list that FamilyHelper returns. A SapiException becomes a SAPI error and any
 * other exception a generic error. The action name given to the base task is removeinvite.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

import java.util.Arrays;
import java.util.Vector;

public class RemoveInviteTask extends SapiAsyncTask<String> {

    @Override
    protected String getActionName() {
        return "removeinvite";
    }
    
    @Override
    protected Void doInBackground(String... aEmailAddresses) {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        Vector<String> vEmail = new Vector<>(Arrays.asList(aEmailAddresses));
        try {
            familyHelper.updatePendingInvites(familyHelper.removeInvites(vEmail));
        } catch (SapiException e) {
            setSapiError(e);
        } catch (Exception e) {
            setGenericError();
        }
        return null;
    }

    public RemoveInviteTask(Context context, ActionCallback aCallback) {
        super(context, aCallback);
    }
}

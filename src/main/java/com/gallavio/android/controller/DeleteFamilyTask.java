/*
 * Deletes the family in the background through FamilyHelper. A SapiException records a
 * server-specific error text and any other exception a generic one, and the base class reports the
 * outcome.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class DeleteFamilyTask extends SapiAsyncTask<Void> {

    public DeleteFamilyTask(Context context, ActionCallback callback) {
        super(context, callback);
    }

    @Override
    protected String getActionName() {
        // Key the base class uses to look up error texts.
        return "deletefamily";
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        try {
            FamilyHelper.getInstance().deleteFamilyAndRefresh();
        } catch (SapiException sapiException) {
            setSapiError(sapiException);
        } catch (Exception e) {
            setGenericError();
        }
        return null;
    }
}

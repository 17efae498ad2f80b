/*
 * Leaves the current family in the background through FamilyHelper, recording an error text from
 * the SapiException, or a generic one for any other failure; SapiAsyncTask reports the outcome.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class ExitFamilyTask extends SapiAsyncTask<Void> {
    public ExitFamilyTask(Context context, ActionCallback callback) {
        super(context, callback);
    }

    @Override
    protected String getActionName() {
        // Action key for the error-text lookup.
        return "exitfamily";
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        FamilyHelper helper = FamilyHelper.getInstance();

        try {
            helper.exitFamilyAndRefresh();

        } catch (SapiException sapiException) {
            setSapiError(sapiException);
        } catch (Exception e) {
            setGenericError();
        }
        return null;
    }
}

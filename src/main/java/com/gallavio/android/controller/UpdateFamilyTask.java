/*
 * Refreshes the family through FamilyHelper in the background and ignores its arguments. Any
 * exception is reported only as a generic error.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;

public class UpdateFamilyTask extends SapiAsyncTask<String> {

    @Override
    protected String getActionName() {
        return "updatingfamily";
    }

    @Override
    protected Void doInBackground(String... aString) {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        try {
            familyHelper.refreshFamily();
        } catch (Exception e) {
            setGenericError();
        }
        return null;
    }

    public UpdateFamilyTask(Context context, ActionCallback aCallback) {
        super(context, aCallback);
    }

}

/*
 * Saves the family and then refreshes it through FamilyHelper in the background. A SapiException
 * becomes a SAPI error, and any other exception becomes a generic error.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class RefreshFamilyTask extends SapiAsyncTask<Void> {

    @Override
    protected Void doInBackground(Void... aVoid) {
        try {
            FamilyHelper.getInstance().saveFamily();

            FamilyHelper.getInstance().refreshFamily();
        } catch (SapiException e) {
            setSapiError(e);
        } catch (Exception e) {
            setGenericError();
        }
        return null;
    }

    /**
     * Any call throws AbstractMethodError instead of returning an action name.
     */
    protected String getActionName() {
        throw new AbstractMethodError();
    }

    public RefreshFamilyTask(Context context, ActionCallback aCallback) {
        super(context, aCallback);
    }
}

/*
 * Removes one family user and refreshes the family in the background, taking the first argument as
 * the user id. An empty argument array throws an index exception, which is caught and reported as
 * a generic error.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class RemoveUserTask extends SapiAsyncTask<String> {

    @Override
    protected String getActionName() {
        return "removeuser";
    }

    @Override
    protected Void doInBackground(String... aUserId) {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        try {
            familyHelper.removeUserAndRefresh(aUserId[0]);
        } catch (SapiException e) {
            setSapiError(e);
        } catch (Exception e) {
            setGenericError();
        }
        return null;
    }

    public RemoveUserTask(Context context, ActionCallback aCallback) {
        super(context, aCallback);
    }
}

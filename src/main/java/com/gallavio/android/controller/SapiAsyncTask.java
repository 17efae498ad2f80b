/*
 * Base AsyncTask for family server operations. Subclasses do the work in doInBackground and record
 * any failure text through setSapiError or setGenericError, keyed by getActionName. onPostExecute
 * then reports to the callback, if there is one, according to whether an error text was recorded.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

abstract public class SapiAsyncTask<T> extends AsyncTask<T, Void, Void> {

    ActionCallback callback;
    /**
     * Null means no error was recorded.
     */
    private String errorMessage = null;

    public SapiAsyncTask(Context context) {
        this(context, null);
    }

    public SapiAsyncTask(Context context, ActionCallback callback) {
        this.callback = callback;
    }

    protected abstract String getActionName();

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        if (callback == null) return;


        if (errorMessage != null) {
            callback.onSuccess(this.errorMessage);
        } else {
            callback.onFailure();
        }
    }

    protected void setGenericError() {
        errorMessage = FamilyHelper.getInstance().getLocalizedString(getActionName());
    }
    protected void setSapiError(SapiException sapiException) {
        errorMessage = FamilyHelper.getInstance().getErrorText(sapiException, getActionName());
    }
}

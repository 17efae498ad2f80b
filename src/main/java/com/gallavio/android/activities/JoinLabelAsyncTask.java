package com.gallavio.android.activities;

import android.os.AsyncTask;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Logger;

import app.network.ClientConstants;
import app.network.LabelSapiManager;
import app.network.MediaRemoteApi;
import json.JsonArray;
import json.JsonObject;

/**
 * Joins a shared label through its share token (label/join), off the main thread, and reports the
 * outcome with the joined label to the observer on the main thread. Like any AsyncTask it runs
 * once.
 */
public class JoinLabelAsyncTask extends AsyncTask<Void, Void, JoinLabelAsyncTask.LabelJoinObserver.JoinResult> {

    private static final String TAG_LOG = "JoinLabelAsyncTask";

    /**
     * Told the outcome of the join.
     */
    public interface LabelJoinObserver {

        enum JoinResult {
            OK,
            /** The user owns the label, so there is nothing to join. */
            LabelOwner,
            Failed
        }

        void onLabelJoined(JoinResult result, Label joinedLabel);
    }

    private final String token;
    private final LabelJoinObserver observer;
    private final MediaRemoteApi labelApi;
    private Label joinedLabel;

    JoinLabelAsyncTask(String token, LabelJoinObserver observer, MediaRemoteApi labelApi) {
        this.token = token;
        this.observer = observer;
        this.labelApi = labelApi;
    }

    public static JoinLabelAsyncTask create(String token, LabelJoinObserver observer) {
        return new JoinLabelAsyncTask(token, observer, LabelSapiManager.create());
    }

    @Override
    protected LabelJoinObserver.JoinResult doInBackground(Void... voids) {
        try {
            JsonObject json = labelApi.fetchItem(token);
            if (json == null) {
                return LabelJoinObserver.JoinResult.Failed;
            }
            joinedLabel = toLabel(json);
            return LabelJoinObserver.JoinResult.OK;
        } catch (SapiException e) {
            Logger.errorWithCause(TAG_LOG, () -> "Joining the label failed with " + e.getCode(), e);
            return ClientConstants.labId.equals(e.getCode())
                    ? LabelJoinObserver.JoinResult.LabelOwner : LabelJoinObserver.JoinResult.Failed;
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> "Joining the label failed", e);
            return LabelJoinObserver.JoinResult.Failed;
        }
    }

    @Override
    protected void onPostExecute(LabelJoinObserver.JoinResult result) {
        observer.onLabelJoined(result, joinedLabel);
    }

    /**
     * The joined label as label/get describes it: its server id is the guid the shared screens
     * open it by.
     */
    private static Label toLabel(JsonObject json) throws Exception {
        JsonArray items = json.optJsonArray("items");
        return new Label(-1L, String.valueOf(json.getLong("labelid")), json.optString("name"), -1L,
                Labels.Origin.SHARED.toString(), null, null, items != null ? items.length() : 0,
                json.optBoolean("collaborative", false));
    }
}

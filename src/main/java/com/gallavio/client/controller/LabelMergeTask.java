/*
 * Merges several labels on the server and mirrors the result locally. run builds a request with
 * the label ids and optional target, posts it to the label merge endpoint, and on a response with
 * data marks every merged label except the returned target as deleted, syncs the target from the
 * response and hands its id to the callback. Error responses show a localized message and any
 * exception shows a generic one; runAsync runs the same work on the io scheduler. The SapiHandler
 * is created on first use and reused.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import org.json.JSONException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.util.Callback;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import json.JsonObject;
import app.sapi.SapiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class LabelMergeTask {

    private final List<Long> labelIds;

    private final Long targetId;

    private final Callback<String> callback;

    private SapiHandler sapiHandler;

    /**
     *
     * @param labelIds ids of labels to merge
     * @param targetId id of the target label. May be null
     * @param callback executed passing the target label id
     */
    public LabelMergeTask(List<Long> labelIds, Long targetId, Callback<String> callback) {
        this.labelIds = labelIds;
        this.targetId = targetId;
        this.callback = callback;
    }

    private void removeMergedLabels(List<Long> labelIds) {

        Labels labels = Controller.getInstance().getLabels();

        for (Long labelId : labelIds) {
            Label label = labels.getLabelByGuid(labelId.toString());
            if (label != null) {
                labels.setDeleted(label.getId(), true);
            }
        }
    }

    private JsonObject buildRequest() {
        JsonObject requestJsonObj = new JsonObject();
        try {
            JsonObject dataJsonObj = new JsonObject();

            //label ids to merge
            dataJsonObj.putArray("labelids", new Vector<>(labelIds));

            //target id
            if (targetId != null) {
                dataJsonObj.put("to", targetId);
            }

            requestJsonObj.put("data", dataJsonObj);
        } catch (JSONException e) {
            Logger.error("LabelMergeTask", "error creating json object");
        }

        return requestJsonObj;
    }

    protected SapiHandler createSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = createSapiHandler();
        }
        return sapiHandler;
    }

    protected void handleResponse(JsonObject json) throws Exception {

        JsonObject data = json.getJsonObject("data");
        // The surviving label is taken from the response, not from the constructor's targetId.
        String targetId = data.getString("labelid");

        ArrayList<Long> labelIdsToRemove = new ArrayList<Long>(labelIds.size() - 1);

        for (Long labelId : labelIds) {
            // A non-numeric labelid makes Long.valueOf throw, which run turns into the generic
            // error. E.g. ids [5, 7, 9] with labelid "7" mark labels 5 and 9 deleted locally.
            if (!labelId.equals(Long.valueOf(targetId))) {
                labelIdsToRemove.add(labelId);
            }
        }

        removeMergedLabels(labelIdsToRemove);

        // The response's data object is passed as is to sync the surviving label.
        Controller.getInstance().getControllerState().getSourceManager().syncSingleLabel(data);

        if (callback != null) {
            // The callback is optional and receives the id as the string from the response.
            callback.accept(targetId);
        }
    }

    public void run() {
        try {
            JsonObject json = buildRequest();

            json = getSapiHandler().query("label", "merge", null, null, json, "POST");

            if (json.has("data")) {
                handleResponse(json);
            } else {
                // A response with neither data nor a recognized error is ignored with no message.
                if (SapiError.isErrorResponse(json)) {
                    SapiError error = SapiError.fromResponse(json);


                    String errorMsg = Controller.getInstance().getStorage().getErrorMessage(error.getCode(), "merge_labels");
                    Controller.getInstance().getConnectionProvider().showMessage(errorMsg);
                }
            }
        } catch (Exception e) {
            //show generic error
            Controller.getInstance().getConnectionProvider().showMessage(
                    Controller.getInstance().getStorage().getGenericErrorMessage("merge_labels"));
        }
    }

    public void runAsync() {
        // The subscription is not returned, so the caller cannot cancel it; run already reports
        // its own errors.
        Completable.fromAction(this::run)
                .subscribeOn(Schedulers.io())
                .subscribe(RxUtils.emptyAction, RxUtils.logError);
    }

}

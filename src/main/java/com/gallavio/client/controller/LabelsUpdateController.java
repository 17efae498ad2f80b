package com.gallavio.client.controller;

import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;

import app.display.ViewRefreshable;

import java.util.List;

/**
 * This controller is responsible to decouple the view from the model.
 * The controller:
 * Holds a reference to the data source (model) of the view and delivers updates to the view
 */
public class LabelsUpdateController implements Presenter {

    private ViewRefreshable labels;
    private LabelsChangeListener listener;
    private Labels labelsSource;

    /**
     * Package-private; create() wires it to the controller's shared labels.
     */
    LabelsUpdateController(Labels labelsSource){
        this.labelsSource = labelsSource;
    }

    /**
     * Static accessor used by the inner listener to reach the current view.
     */
    static ViewRefreshable getView(LabelsUpdateController u) {
        return u.labels;
    }

    public static LabelsUpdateController create(){
        Labels labelsSource =  Controller.getInstance().getLabels();
        return new LabelsUpdateController(labelsSource);
    }

    /**
     * Each call replaces the previous listener with a new one, which destroy() removes. The
     * view must be set here before table changes arrive.
     */
    @Override
    public void handleEvent(ViewRefreshable view) {
        if (listener != null) {
            labelsSource.getTable().removeListener(listener);
        }
        labels = view;
        listener = new LabelsChangeListener();
        labelsSource.getTable().addListener(listener);
    }

    @Override
    public void destroy() {
        labelsSource.getTable().removeListener(listener);
    }

    /**
     * Only bulk applies and updates refresh the view; inserts, deletes and clears are ignored.
     */
    private class LabelsChangeListener implements TableListener {
        @Override
        public void onRecordDeleted(Object key) {

        }
        @Override
        public void onCleared() {

        }
        @Override
        public void onBulkApplied(List<Table.TableChange> changes) {
            getView(LabelsUpdateController.this).updateView();
        }

        @Override
        public void onInserted(Record r) {
        }

        @Override
        public void onUpdated(Record r) {
            getView(LabelsUpdateController.this).updateView();
        }
    }

}

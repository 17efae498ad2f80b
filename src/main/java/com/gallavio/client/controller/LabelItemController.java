/*
 * Extends RefreshListener to keep a screen that shows the label labelId up to date.
 * registerListener adds this object as a MessageBus handler for LabelsBusMessage and attaches a
 * TableListener to the labels table. Each table change goes through a MetadataUpdater that runs
 * onLabelUpdated. A DELETED message for this label passes the view to showScreen, and an UPDATED
 * message reloads it. unregisterListener undoes each of these registrations and stops the updater.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.util.bus.BusMessage;

import app.bus.MessageBus;

import java.util.List;

import app.display.OptionsMenuScreen;
import app.plugins.SyncSource;

/**
 * Encapsulate common Controller logic for handling messages regarding labels.
 */
public class LabelItemController extends RefreshListener {
    protected final long labelId;
    protected TableListener labelListener;

    protected MetadataUpdater metadataNotifier;

    public LabelItemController(Controller controller, OptionsMenuScreen view,
                               SyncSource sourceQA, long labelId) {
        super(controller, view, sourceQA);
        this.labelId = labelId;
    }

    private void notifyMetadataChanged() {
        // Table callbacks are dropped when no updater exists, for example after unregisterListener
        // has cleared it.
        if (metadataNotifier != null) {
            metadataNotifier.metadataChanged();
        }
    }

    private void onLabelDeleted() {
        Controller.getInstance().getConnectionProvider()
                .showScreen(view);
    }

    private void registerListeners() {
        metadataNotifier = new MetadataUpdater(this::onLabelUpdated);
        // Every callback, including deletes and clears, fires for any record in the labels table,
        // not only this label, and each one goes through the updater.
        labelListener = new TableListener() {
            @Override
            public void onUpdated(Record record) {
                notifyMetadataChanged();
            }

            @Override
            public void onBulkApplied(List<Table.TableChange> list) {
                notifyMetadataChanged();
            }

            @Override
            public void onInserted(Record record) {
                notifyMetadataChanged();
            }

            @Override
            public void onRecordDeleted(Object o) {
                notifyMetadataChanged();
            }

            @Override
            public void onCleared() {
                notifyMetadataChanged();
            }
        };

        Controller.getInstance().getLabels().getTable().addListener(labelListener);
    }

    @Override
    public void registerListener() {
        super.registerListener();
        MessageBus.getInstance().addHandler(LabelsBusMessage.class, this);
        // The updater and table listener are created here, after the bus handler is added.
        registerListeners();
    }

    @Override
    public void unregisterListener() {
        super.unregisterListener();
        MessageBus.getInstance().removeHandler(LabelsBusMessage.class, this);

        // Removes the same listener instance added in registerListeners.
        Controller.getInstance().getLabels().getTable().removeListener(labelListener);
        if (metadataNotifier != null) {
            metadataNotifier.stop();
            metadataNotifier = null;
        }
    }

    //
    // Update view when a message is received
    //
    @Override
    public void receiveMessage(BusMessage message) {
        // The superclass handles every message first; the label checks below only add to it.
        super.receiveMessage(message);

        if (message instanceof LabelsBusMessage) {
            LabelsBusMessage m = (LabelsBusMessage) message;
            // Messages for other labels are ignored, and actions other than DELETED and UPDATED
            // match no case and do nothing.
            if (m.getLabelId() == labelId) {
                switch (m.getAction()) {
                    case DELETED:
                        onLabelDeleted();
                        break;
                    case UPDATED:
                        onLabelUpdated();
                        break;
                }
            }
        }
    }

    protected void onLabelUpdated() {
        // The source view is refreshed before the options menu is rebuilt.
        reloadLabel2();
        view.reloadOptionsMenu();
    }

    public void reloadLabel2() {
        refreshSourceView();
    }
}

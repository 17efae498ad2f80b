/*
 * Collects label membership changes per label guid while a selection is active and turns them into
 * notifications when the selection is cleared. onLabelAdded and onLabelRemoved only record items,
 * ignoring duplicates; onSelectionCleared then, for each label, shows a notification for the first
 * added item and posts a bus message, shows one for the removed list, and empties the batch. The
 * flag passed to the notification store is true only for the first notification of a flush.
 */
package com.gallavio.client.controller;

import app.bus.Bus;
import com.gallavio.client.source.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelChangeBatcher implements LabelActionListener2 {

    /**
     * Keyed by label guid; later calls for the same guid reuse the entry, which keeps the Label
     * object from the first call.
     */
    private final Map<String, LabelChanges> pending = new HashMap<String, LabelChanges>();

    private final NotificationController store;

    public LabelChangeBatcher(NotificationController store) {
        this.store = store;
    }

    public static LabelActionListener2 create() {
        return new LabelChangeBatcher(Controller.getInstance().getNotificationController());
    }

    public static class LabelChanges {

        private final Label label;

        private final List<String> removed;

        private final List<String> added;

        LabelChanges(Label label) {
            this.label = label;
            this.removed = new ArrayList<String>();
            this.added = new ArrayList<String>();
        }

        void addToAdded(String added) {
            if (!this.added.contains(added)) {
                this.added.add(added);
            }
        }


        void addToRemoved(String removed) {
            if (!this.removed.contains(removed)) {
                this.removed.add(removed);
            }
        }

        public Label getLabel() {
            return label;
        }

        public List<String> getAdded() {
            return added;
        }

        public List<String> getRemoved() {
            return removed;
        }
    }

    private void applyAdded(LabelChanges changes, boolean settings) {
        // Only the first added item, in insertion order, is shown; the caller checks the list is
        // non-empty.
        String id = changes.getAdded().get(0);
        Label label = changes.getLabel();
        store.showLabelBitmapNotification(label, id, settings);

    }

    private void postNewItems(Label label) {
        Bus.post(new NewItemsInLabelBusMessage(label));
    }

    @Override
    public void onLabelAdded(Label label, String item) {
        if (!pending.containsKey(label.getGuid())) {
            pending.put(label.getGuid(), new LabelChanges(label));
        }
        LabelChanges labelChanges = pending.get(label.getGuid());
        labelChanges.addToAdded(item);
    }

    @Override
    public void onLabelRemoved(Label label, String item) {
        if (!pending.containsKey(label.getGuid())) {
            pending.put(label.getGuid(), new LabelChanges(label));
        }
        LabelChanges labelChanges = pending.get(label.getGuid());
        labelChanges.addToRemoved(item);

    }

    @Override
    public void onSelectionCleared() {
        boolean first = true;

        // HashMap order is unspecified, so which label gets first=true can vary. E.g. label A with
        // adds and label B with a removal: A's notification gets true and B's false, or B's true
        // and A's false.
        for (String guid : pending.keySet()) {
            LabelChanges changes = pending.get(guid);
            Label label =  changes.getLabel();
            if (!changes.getAdded().isEmpty()) {
                applyAdded(changes, first);
                postNewItems(label);
                first = false;
            }
            if (!changes.getRemoved().isEmpty()) {
                store.showNewUsersInLabelNotification(label, changes.getRemoved(), first);
                first = false;
            }
        }

        pending.clear();
    }
}

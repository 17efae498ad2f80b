/*
 * Reads the labels linked to an item from local storage. It joins the label table with the
 * item-label link table from the shared Labels instance. openStorage builds that query and returns
 * a cursor, or null when any step throws, and exists runs it with a limit of one to test for any
 * row. Callers own the returned cursor and must close it.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;

public class CollaborativeLabelsManager implements ItemStorageAccess {
    private final Labels labels;

    public CollaborativeLabelsManager(Labels labels) {
        this.labels = labels;
    }

    /**
     * Takes the Labels from the Controller singleton, so that instance must be ready before this
     * is called.
     */
    public static CollaborativeLabelsManager create() {
        Labels labels = Controller.getInstance().getLabels();
        return new CollaborativeLabelsManager(labels);
    }

    @Override
    public boolean exists(String itemGuid) {
        // A limit of 1 is enough to prove presence; try-with-resources closes the cursor, and
        // skips the close when openStorage returned null after an error.
        try (Cursor2 c = openStorage(itemGuid, null, false, 1)) {
            return c != null && c.getCount() > 0;
        }
    }

    @Override
    public Cursor2 openStorage(String id, String sortField, boolean reverseSort, int limit) {
        Logger.debugWith("CollaborativeLabelsManager", () -> loadingMessage());
        Cursor2 cursor = null;

        try {
            Table table = labels.getTable();
            Table whereTable = labels.getItemLabelTable();
            String labelTable = table.getName();
            String selection = labels.buildItemLabelSelection(id);
            table.open();
            whereTable.open();
            String orderBy = null;

            if (sortField != null) {
                orderBy = Labels.buildSingleOrderBy(labelTable, sortField, reverseSort);
            }

            String limitStr = null;

            // Zero or a negative limit leaves limitStr null, so the query has no row cap.
            if (limit > 0) {
                limitStr = String.valueOf(limit);
            }

            String tables = labelTable + ", " + whereTable.getName();
            String joinCol = whereTable.getName() + ".label_id";
            cursor = table.searchRecords(null, null, selection, null, tables, joinCol, null, orderBy, limitStr, true);
        } catch (Exception e) {
            Logger.errorWithCause("CollaborativeLabelsManager", () -> loadErrorMessage(), e);
        }

        return cursor;
    }

    private static String loadingMessage() {
        return "Loading the collaborative labels from DB";
    }

    private static String loadErrorMessage() {
        return "Error reading the collaborative labels from DB";
    }
}

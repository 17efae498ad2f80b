/*
 * Keeps a local table that links item guids to numeric label ids, one row per pairing, and answers
 * lookups in both directions. The constructor creates or updates the table and then adds two
 * indexes, so every query method relies on membershipTable already being set. Each lookup opens
 * the table, runs a query, walks the cursor and closes it. I/O failures become an empty list or a
 * zero count rather than an exception. buildJoinCondition and getTable let other queries join
 * against the same table.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.SqlInClause;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.dialog.PlatformLocator;

public class LabelsMembership {

    /**
     * Column names and their types pair up by position, and the table is created from both arrays,
     * so the two must keep the same length and order.
     */
    protected static final String[] columnNames = new String[]{
            "_id",
            "item_guid",
            "label_id"
    };
    protected static final int[] columnTypes = new int[]{
            1,
            0,
            1
    };
    private AlterableTable membershipTable;

    /**
     * createIndexes reads membershipTable, so openTable has to run first.
     */
    public LabelsMembership() {
        openTable();
        createIndexes();
    }

    private void createIndexes() {
        // IF NOT EXISTS lets every construction rerun these statements without error. The
        // composite (item_guid, label_id) index also serves lookups by item_guid alone, because
        // item_guid is its leading column. The second index serves lookups by label_id. Any
        // failure is only logged, and the constructor still completes.
        try {
            membershipTable.open();
            StringBuilder sqlIndex = new StringBuilder();
            sqlIndex.append("CREATE INDEX IF NOT EXISTS ");
            sqlIndex.append("membership_item_guid_index ");
            sqlIndex.append("ON ").append(membershipTable.getName());
            sqlIndex.append("(").append("item_guid").append(",").append("label_id");
            sqlIndex.append(");");
            membershipTable.executeSql(sqlIndex.toString());

            // Clears the builder for the second statement; without the reset, both statements
            // would be concatenated into one string.
            sqlIndex.setLength(0);
            sqlIndex.append("CREATE INDEX IF NOT EXISTS ");
            sqlIndex.append("membership_label_id_index ");
            sqlIndex.append("ON ").append(membershipTable.getName());
            sqlIndex.append("(").append("label_id");
            sqlIndex.append(");");
            membershipTable.executeSql(sqlIndex.toString());
        } catch (Exception e) {
            Logger.errorWith(LabelsMembership.class.getSimpleName(), this::getIndexErrorMessage);
        }
    }

    /**
     * Refers to the alias membership, so the caller's query must give this table that alias, and
     * the source table must have a guid column. Example: a source table named media gives
     * membership.item_guid = media.guid.
     */
    public static String buildJoinCondition(Table source) {
        return "membership.item_guid = " + source.getName() + ".guid";
    }

    private void openTable() {
        membershipTable = (AlterableTable) PlatformLocator.createOrUpdateTable("labels_membership", columnNames, columnTypes, 0, true);
    }

    private String getIndexErrorMessage() {
        return "Failed to create item guid index on table: " + membershipTable.getName();
    }

    /**
     * Counts matching rows, not distinct items. An IOException leaves the count at 0.
     */
    public int countItemsForLabel(long labelId) {
        TableFilter filter = membershipTable.newChange();
        filter.setColumns(new String[]{"label_id", "item_guid"});
        filter.addCondition(membershipTable.getColumnIndex("label_id"), true, 0, Long.valueOf(labelId));
        Cursor2 cursor = null;
        int count = 0;
        try {
            membershipTable.open();
            cursor = membershipTable.queryWithFlag(filter, true);
            count = cursor.getCount();
        } catch (IOException e) {
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns distinct label ids for one item in first-seen order, using a linear contains check
     * per row. If the query fails, the list comes back empty, and the inner catch swallows any
     * failure from close.
     */
    public List<Long> getLabelIdsForItem(String guid) {
        List<Long> result = new ArrayList<Long>();
        Cursor2 cursor = null;
        try {
            membershipTable.open();
            cursor = membershipTable.searchRecords(new String[]{"label_id"}, null, "item_guid =?", new String[]{guid}, null, null, null, null, null, true);
            while (cursor.hasMoreElements()) {
                Record rec = cursor.nextElement();
                Long labelId = rec.getLong(rec.indexOf("label_id"));
                if (!result.contains(labelId)) {
                    result.add(labelId);
                }
            }
        } catch (IOException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Same walk as getLabelIdsForItem in the other direction. Null guids are skipped and
     * duplicates are dropped, and the id is bound as its decimal string.
     */
    public List<String> getItemGuidsForLabel(Long labelId) {
        List<String> result = new ArrayList<String>();

        Cursor2 cursor = null;
        try {
            membershipTable.open();
            cursor = membershipTable.searchRecords(new String[]{"item_guid"}, null, "label_id=?", new String[]{labelId.toString()}, null, null, null, null, null, true);
            while (cursor.hasMoreElements()) {
                Record rec = cursor.nextElement();
                String guid = rec.getNullableString(rec.indexOf("item_guid"));
                if (guid != null) {
                    if (!result.contains(guid)) {
                        result.add(guid);
                    }
                }
            }

        } catch (IOException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Selects item guids for any of the given label ids through an IN clause built by SqlInClause.
     * It skips nulls but keeps duplicates when an item carries several of the labels. Column 0 is
     * item_guid because it is the only selected column. An IOException is logged and gives an
     * empty list.
     */
    public List<String> getItemGuidsForLabels(List<Long> labelIds) {
        String[] columns = new String[]{"item_guid"};
        String labelsFilter = SqlInClause.longInClause("label_id", labelIds);
        try (Cursor2 cursor = membershipTable.searchRecords(columns, null, labelsFilter, null, null, null, null, null, null, true)) {
            List<String> guids = new ArrayList<>();
            while (cursor.hasMoreElements()) {
                String guid = cursor.nextElement().getNullableString(0);
                if (guid != null) {
                    guids.add(guid);
                }
            }
            return guids;
        } catch (IOException e) {
            Logger.errorWithCause(LabelsMembership.class.getSimpleName(), LabelsMembership::getItemGuidsErrorMessage, e);
            return new ArrayList<>();
        }
    }

    private static String getItemGuidsErrorMessage() {
        return "Failed to get items guids associated to labels ids";
    }

    public Table getTable() {
        return membershipTable;
    }

}

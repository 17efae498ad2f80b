/*
 * Keeps a local table of family members and replaces its contents wholesale. setMembers turns each
 * FamilyMember into a new record through FamilyHelper, then replaceRecords clears the table with
 * reset and inserts every record in one batch. Lookups by user id read the same table, and
 * failures are logged, not thrown.
 */
package app.family;

import app.dialog.PlatformLocator;
import app.mediametadata.MediaMetadataUtils;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableUtils;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Vector;

public class FamilyMembers {
    private final static String[] columnNames = new String[]{
        "member_id", "member_user_id", "member_firstname", "member_lastname", "member_display_name",
            "member_is_owner", "member_family_id"};
    /**
     * Each type code belongs to the column at the same position in columnNames, so both arrays
     * must keep the same length and order.
     */
    private final static int[] columnTypes = new int[]{1, 0, 0, 0, 0, 1, 1};
    private final AlterableTable table;

    public static String displayName(Record record) {
        return FamilyHelper.getMemberDisplayName(record);
    }

    private String tableErrorMessage() {
        return "Error accessing table " + table + " returning true";
    }

    private static String resetErrorMessage() {
        return "Failed to reset family members table";
    }

    private static String setErrorMessage() {
        return "Failed to set new members";
    }

    public Record newRecord() {
        return table.newRecord();
    }

    public FamilyMembers() {
        table = (AlterableTable) PlatformLocator.createOrUpdateTable("family_members2", columnNames, columnTypes, 0, true);
    }

    public Record findByUserId(String userId) {
        return MediaMetadataUtils.findFirstByColumn("member_user_id", userId, table);
    }

    public AlterableTable getTable() {
        return table;
    }

    public boolean isStorageReady() {
        try {
            // Returns the emptiness check of the table; if that check throws IOException, the
            // error is logged and the method falls through to return true.
            return TableUtils.isEmpty(table);
        } catch (IOException e) {
            AppLogger.errorWith("FamilyMembers", this :: tableErrorMessage);
        }
        return true;
    }

    public void reset() {
        try {
            table.open();
            table.clear();
        } catch (Exception e) {
            AppLogger.errorWithCause("FamilyMembers", FamilyMembers::resetErrorMessage, e);
        }
    }

    public void replaceRecords(Vector<Record> records) {
        // reset logs and swallows its own failures, so the batch below is still applied even if
        // the old rows were not cleared.
        reset();
        try {
            table.open();
            Vector<Table.TableChange> changes = new Vector<>(records.size());
            for (Record item : records) {
                changes.add(table.new TableChange(0, item));
            }
            // Change kind 0 is the same code the sync source uses for new records, so every member
            // is queued as an insert. An exception is logged and not rethrown, so callers cannot
            // tell whether the table was refilled.
            table.applyBatchVector(changes);
        } catch (Exception e) {
            AppLogger.errorWithCause("FamilyMembers", FamilyMembers::setErrorMessage, e);
        }
    }

    public void setMembers(Vector<FamilyState.FamilyMember> items) {
        Vector<Record> records = new Vector<Record>();
        for (FamilyState.FamilyMember item : items) {
            Record record = newRecord();
            FamilyHelper.saveMember(record, item);
            records.add(record);
        }
        replaceRecords(records);
    }
}

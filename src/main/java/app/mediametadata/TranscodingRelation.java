package app.mediametadata;

import app.dialog.PlatformLocator;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.util.Logger;

import java.io.IOException;

/**
 * Contains list of remote items and their status regarding transcoding.
 */
public class TranscodingRelation {

    /**
     * Parallel to flags below; both arrays have three entries in the same order.
     */
    protected final static String[] columns = new String[] {
            "_id",
            "guid",
            "transcodingstatus"};

    protected final static int[] flags = new int[] {
            1,
            0,
            0};


    private final Table table;

    /**
     * Set when the last lookup in findRelation failed to read the table.
     */
    private boolean lastReadFailed;

    public TranscodingRelation() {
        // The table is created or updated once, in the constructor.
        table = PlatformLocator.createOrUpdateTable("transcoding_relation", columns, flags,
                0, true);
    }

    /**
     * Adds new remote item with given status to the list and saves it.
     */
    private boolean insertTranscoding(String guid, String status) {
        Record newStatus = table.newRecord();
        newStatus.setValue(newStatus.getColumnIndex("guid"), guid);
        newStatus.setValue(newStatus.getColumnIndex("transcodingstatus"), status);

        // A write failure is logged and reported as false, never thrown.
        Exception e = executeWrite(newStatus, true);
        if (e != null) {
            Logger.errorWithCause("TranscodingRelation", () -> insertFailureMessage(), e);
            return false;
        }
        return true;
    }

    private static String insertFailureMessage() {
        return "Failed to create new transcoding tuple";
    }

    private static String updateFailureMessage() {
        return "Failed to update transcoding tuple";
    }

    /**
     * @return null on success, otherwise the source exception.
     */
    private Exception executeWrite(Record status, boolean insert) {
        try {
            table.open();
            if (insert) {
                table.insertRecord(status);
            } else {
                table.updateRecord(status);
            }
        } catch (IOException | Table.ConstraintViolationException e) {
            return e;
        }
        return null;
    }

    /**
     * Updates the status of given item record.
     */
    private boolean updateStatus(Record status, String trancodingStatusValue) {
        status.setValue(status.getColumnIndex("transcodingstatus"), trancodingStatusValue);

        Exception e = executeWrite(status, false);
        if (e != null) {
            Logger.errorWithCause("TranscodingRelation", () -> updateFailureMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Saves the status of given remote item, inserting a new record if none exists.
     * @param guid The remote item's guid
     * @param trancodingStatusValue The new transcoding status for the item
     */
    public boolean saveStatus(String guid, String trancodingStatusValue) {
        // A null guid returns false without touching the table.
        if (guid == null) {
            return false;
        }
        // Looks up the record first, so each guid gets at most one record from this method.
        Record status = findRelation(guid);
        if (status == null) {
            if (lastReadFailed) {
                return false;
            }
            return insertTranscoding(guid, trancodingStatusValue);
        } else {
            return updateStatus(status, trancodingStatusValue);
        }
    }

    /**
     * @return status of transcoding job matching the guid from the media file
     */
    public String getStatus(String guid) {
        // Returns null for a null guid, for no matching record, or when the read fails.
        Record relation = findRelation(guid);
        if(relation != null) {
            return relation.getStringValue(table.getColumnIndex("transcodingstatus"));
        }
        return null;
    }

    /**
     * @return a record representing relation with the given remote item and null
     *         in case there is no transcoding information for the given remote item
     */
    public Record findRelation(String guid) {
        if (guid == null) {
            return null;
        }

        TableFilter filter = table.newChange();
        // Filters on the guid column. Only the first matching record is used.
        filter.addCondition(table.getColumnIndex("guid"), true, 6, guid);
        Cursor2 cursor = null;
        Record r = null;
        lastReadFailed = false;
        try {
            table.open();
            cursor = table.queryFiltered(filter);
            if (cursor.hasMoreElements()) {
                r = cursor.nextElement();
            }
        } catch (IOException e) {
            lastReadFailed = true;
        }  finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
               cursor.close();
            }
        }
        return r;
    }
}

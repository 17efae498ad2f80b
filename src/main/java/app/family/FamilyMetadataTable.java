/*
 * Stores family ids and names in a two-column table and converts between rows and FamilyInfo
 * objects. saveAll builds one record per FamilyInfo, then replaceAllRecords clears the table and
 * inserts them all in one batch. getAll reads every row back into a new Vector. Errors are logged,
 * never thrown, so getAll can return an empty or partial list after a failure.
 */
package app.family;

import app.dialog.PlatformLocator;
import app.family.FamilyState.FamilyInfo;
import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;

import java.util.List;
import java.util.Vector;

public class FamilyMetadataTable {
    private final static String[] columnNames = new String[]{"family_id", "family_name"};
    /**
     * The type codes line up with columnNames by position: family_id gets 1 and family_name gets
     * 0.
     */
    private final static int[] columnTypes = new int[]{1, 0};

    private final AlterableTable table;

    private static String metadataListErrorMessage() {
        return "Failed to get family metadata list ";
    }

    private static String resetErrorMessage() {
        return "Failed to reset family model metadata table";
    }

    private static String setErrorMessage() {
        return "Failed to set new family metadata";
    }

    public FamilyMetadataTable() {
        table = (AlterableTable) PlatformLocator.createOrUpdateTable("family_models_metadata", columnNames, columnTypes,
                0, false);
    }

    private Record toRecord(FamilyInfo familyInfo) {
        // Only family_name is set as a field. The id goes in through newRecordWithId, and
        // toFamilyInfo reads it back from the family_id column.
        Record record = table.newRecordWithId(familyInfo.getId());
        record.setField(record.getFieldIndex("family_name"), familyInfo.getName());
        return record;
    }

    private void replaceAllRecords(List<Record> families) {
        // reset logs and swallows its own failures, so the inserts below still run on top of any
        // rows it failed to clear.
        reset();
        try {
            table.open();
            Vector<Table.TableChange> changes = new Vector<>(families.size());
            for (Record item : families) {
                changes.add(table.new TableChange(0, item));
            }
            table.applyBatchVector(changes);
        } catch (Exception e) {
            AppLogger.errorWithCause("FamilyModelMetadatas", FamilyMetadataTable::setErrorMessage, e);
        }
    }


    private FamilyInfo toFamilyInfo(Record record) {
        long id = record.getLong(record.getFieldIndex("family_id"));
        String name = record.getString(record.getFieldIndex("family_name"));
        return new FamilyState.FamilyInfo(id, name);
    }

    public Vector<FamilyInfo> getAll() {
       Vector<FamilyInfo> families = new Vector<FamilyInfo>();
        try {
            table.open();
            // Cursor2 AutoCloseable
            try ( Cursor2 cursor = table.queryAll(); ) {
                while (cursor.hasMoreElements()) {
                    Record record = cursor.nextElement();
                    FamilyInfo info = toFamilyInfo(record);
                    families.addElement(info);
                }
            }
        } catch (java.io.IOException e) {
            AppLogger.errorWithCause("FamilyModelMetadatas", FamilyMetadataTable::metadataListErrorMessage , e);
        }
        // Also returned after a logged IOException, so an empty Vector can mean either an empty
        // table or a read failure.
        return families;
    }

    public void reset() {
        try {
            table.open();
            table.clear();
        } catch (Exception e) {
            AppLogger.errorWithCause("FamilyModelMetadatas", FamilyMetadataTable::resetErrorMessage, e);
        }
    }

    public void saveAll(Vector<FamilyInfo> families) {
        List<Record> records = new Vector<>();
        for (FamilyInfo info : families) {
            records.add(toRecord(info));
        }
        replaceAllRecords(records);
    }

}

/*
 * Keeps the family's pending invites in a local "family_invites" table that is shared with callers
 * through getTable. setInvites turns each FamilyState.PendingInvite into a Record with
 * toInviteRow, then replaceInvites clears the table and writes all rows in one batch. getInvites
 * reads every row back through fromInviteRow. Failures are logged and not rethrown, so each public
 * method returns normally even when storage fails.
 */
package app.family;

import app.dialog.PlatformLocator;

import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class FamilyInvites {
    /**
     * Column names for the invites table.
     */
    private static final String[] inviteColumns = new String[] {"invite_id", "invite_email", "invite_status",
            "invite_expiredate", "invite_family_id"};
    /**
     * Pairs with inviteColumns by position, so both arrays must keep the same length and order.
     */
    private static final int[] inviteIndexes = new int[] {1, 0, 0, 1, 1};
    /**
     * Created or updated when the instance is built, so every method below can assume the table
     * object exists, though each still calls open before use.
     */
    private final AlterableTable table = (AlterableTable) PlatformLocator.createOrUpdateTable("family_invites", inviteColumns, inviteIndexes, 0, true);

    /**
     * Builds a new, unsaved record from the invite's getters; invite_id is not set here.
     */
    private Record toInviteRow(FamilyState.PendingInvite invite) {
        Record record = table.newRecord();
        record.setLongField(record.getColumnIndex("invite_family_id"), invite.getExpiration());
        record.setStringField(record.getColumnIndex("invite_email"), invite.getUserName());
        record.setStringField(record.getColumnIndex("invite_status"), invite.getStatus());
        record.setLongField(record.getColumnIndex("invite_expiredate"), invite.getSentTime());
        return record;
    }

    private static String fetchInvitesErrorMessage() {
        return "Failed to get invite tickets: ";
    }

    private static String resetInvitesErrorMessage() {
        return "Failed to reset family invites table: ";
    }

    private static String setInvitesErrorMessage() {
        return "Failed to set new invites";
    }

    /**
     * Replace-all semantics: the table is emptied first, so if the batch below fails, the earlier
     * invites are not restored.
     */
    private void replaceInvites(List<Record> invites) {
        resetTable();
        try {
            table.open();
            // Sized to the input so a list of N invites fills one batch of N changes applied in a
            // single call.
            Vector<Table.TableChange> inviteBatch = new Vector<>(invites.size());
            for (Record invite: invites) {
                inviteBatch.add(table.new TableChange(0, invite));
            }
            table.applyBatchVector(inviteBatch);
        } catch (Exception e) {
            Logger.errorWithCause("FamilyInvites", () -> setInvitesErrorMessage(), e);
        }
    }

    /**
     * Reads the four stored fields back into a PendingInvite; the family id is read as a boxed
     * Long, so it may be null.
     */
    private FamilyState.PendingInvite fromInviteRow(Record row) {
        Long familyId = row.getLongField(row.getColumnIndex("invite_family_id"));
        String userName = row.getString(row.getColumnIndex("invite_email"));
        String status = row.getString(row.getColumnIndex("invite_status"));
        long expiration = row.getLong(row.getColumnIndex("invite_expiredate"));
        return new FamilyState.PendingInvite(userName, status, expiration, familyId);
    }

    /**
     * Returns an empty vector when the table has no rows, and whatever rows were read so far when
     * an IOException occurs.
     */
    public Vector<FamilyState.PendingInvite> getInvites() {
        Vector<FamilyState.PendingInvite> ret = new Vector<>();
        try {
            table.open();

            // try-with-resources closes the cursor even if converting a row throws.
            try (Cursor2 cursor = table.queryAll()) {
                while (cursor.hasMoreElements()) {
                    Record r = cursor.nextElement();
                    ret.add(fromInviteRow(r));
                }
            }
        } catch (IOException e) {
            Logger.errorWithCause("FamilyInvites", () -> fetchInvitesErrorMessage(), e);
        }

        return ret;
    }

    public Table getTable() {
        return table;
    }

    /**
     * Empties the table; also used by replaceInvites and by FamilyPlugin.clearCaches.
     */
    public void resetTable() {
        try {
            table.open();
            table.clear();
        } catch (Exception e) {
            Logger.errorWithCause("FamilyInvites", () -> resetInvitesErrorMessage(), e);
        }

    }

    /**
     * An empty list still clears the table, leaving no invites stored.
     */
    public void setInvites(List<FamilyState.PendingInvite> invites) {
        List<Record> rows = new Vector<>();

        for (FamilyState.PendingInvite invite: invites) {
            rows.add(toInviteRow(invite));
        }

        replaceInvites(rows);
    }
}

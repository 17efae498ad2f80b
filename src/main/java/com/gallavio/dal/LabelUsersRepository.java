/*
 * Stores which users belong to each label in a local six-column table and maps rows to and from
 * NamedItem: the tag holds the user id, the position the label id, name and subtitle the first and
 * last names, and the selected flag the owner flag. The table is opened before each query, delete
 * or batch write. When a label has no stored rows, labels of DEFAULT origin fall back to the
 * current profile as owner, and member-list reads swap the current user's stored names for the
 * profile's.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.collection.NamedItem;

import app.dialog.PlatformLocator;

public class LabelUsersRepository implements LabelUsersStore {

    public static String labelIdColumn = "label_id";
    public static String userIdColumn = "user_id";
    public static String userFirstNameColumn = "user_first_name";
    public static String userLastNameColumn = "user_last_name";
    public static String userIsLabelOwnerColumn = "user_is_label_owner";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built repository.
     */
    private static volatile LabelUsersStore instance;
    protected final static String[] columns = {
            "_id",
            LabelUsersRepository.labelIdColumn,
            LabelUsersRepository.userIdColumn,
            LabelUsersRepository.userFirstNameColumn,
            LabelUsersRepository.userLastNameColumn,
            LabelUsersRepository.userIsLabelOwnerColumn
    };
    // 1 for long columns, 0 for string columns
    protected final static int[] columnTypes = {
            1,
            1,
            0,
            0,
            0,
            1
    };
    private Table table;
    private Labels labels;

    protected LabelUsersRepository(Labels labels) {
        table = PlatformLocator.createTable("labels_users",
                LabelUsersRepository.columns, LabelUsersRepository.columnTypes, 0);
        this.labels = labels;
    }

    /**
     * The owner flag reads true only for exactly 1, matching the 1 or 0 written by writeLabelUser.
     */
    private NamedItem readLabelUser(Record row) {
        long labelId = row.getLong(row.indexOf(labelIdColumn));
        String userId = row.getString(row.indexOf(userIdColumn));
        NamedItem namedItem = new NamedItem(userId, labelId);
        namedItem.setName(row.getString(row.indexOf(userFirstNameColumn)));
        namedItem.setSubtitle(row.getString(row.indexOf(userLastNameColumn)));
        namedItem.withSelected(row.getLong(row.indexOf(userIsLabelOwnerColumn)) == 1);
        return namedItem;
    }

    private void writeLabelUser(Record row, NamedItem cardView) {
        row.setLong(row.indexOf(labelIdColumn), cardView.getPosition());
        row.setString(row.indexOf(userIdColumn), cardView.getTag());
        row.setString(row.indexOf(userFirstNameColumn), cardView.getName());
        row.setString(row.indexOf(userLastNameColumn), cardView.getSubtitle());
        row.setLong(row.indexOf(userIsLabelOwnerColumn), cardView.isSelected() ? 1L : 0L);
    }

    /**
     * Builds the current profile's user for the label; the selected flag is not set here, so
     * callers set it.
     */
    private NamedItem buildOwnerUser(long labelId) {
        ProfileData profile = getProfileHelper().getCurrentProfile();
        NamedItem owner = new NamedItem(profile.getUserId(), labelId);
        owner.setName(profile.getFirstName());
        owner.setSubtitle(profile.getLastName());
        return owner;
    }

    /**
     * Returns null when the label is unknown or its origin is not DEFAULT; otherwise the current
     * profile, marked as owner.
     */
    private NamedItem defaultUser(long labelId) {
        Label label = labels.getLabelById(labelId);
        if (label != null && label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            NamedItem namedItem = buildOwnerUser(labelId);
            return namedItem.withSelected(true);
        }
        return null;
    }

    public static LabelUsersStore getInstance() {
        if (LabelUsersRepository.instance == null) {
            synchronized (LabelUsersRepository.class) {
                if (LabelUsersRepository.instance == null) {
                    instance = new LabelUsersRepository(Controller.getInstance().getLabels());
                }
            }
        }
        return LabelUsersRepository.instance;
    }

    @Override
    public int deleteByLabelId(long labelId) throws IOException {
        table.open();
        TableFilter filter = new TableFilter();
        filter.addCondition(table.getColumnIndex(LabelUsersRepository.labelIdColumn), true, 0, labelId);
        return table.deleteWhere(filter);
    }

    /**
     * Matches rows of the label whose owner flag is 1 and returns the first; with none stored it
     * falls back to defaultUser, so the result is null for a non-DEFAULT label without an owner
     * row.
     */
    @Override
    public NamedItem getOwnerByLabelId(long labelId) throws IOException {
        table.open();
        TableFilter tableChange = table.newChange();
        tableChange.addCondition(table.getColumnIndex(LabelUsersRepository.labelIdColumn), true, 0, labelId);
        tableChange.addCondition(table.getColumnIndex(LabelUsersRepository.userIsLabelOwnerColumn), true, 0, 1);
        // try-with-resources skips close on a null cursor, which is why the null check inside is
        // enough.
        try (Cursor2 cursor = table.queryFiltered(tableChange)) {
            if (cursor != null && cursor.getCount() != 0) {
                return readLabelUser(cursor.nextElement());
            }
            return defaultUser(labelId);
        }
    }

    @Override
    public void insertUsers(List<NamedItem> namedItems) throws IOException, Table.BulkOperationException {
        // Records are built before the table is opened, and all inserts go through one batch; a
        // failing batch throws BulkOperationException before the log line.
        final Vector<Table.TableChange> vector = new Vector<>();
        for (NamedItem namedItem : namedItems) {
            Record r = table.newRecord();
            writeLabelUser(r, namedItem);
            vector.add(table.new TableChange(0, r));
        }
        table.open();
        table.applyBatchVector(vector);
        Logger.traceWith(TAG, () -> bulkInsertMessage(namedItems));
    }

    private static final String TAG = "LabelUsersRepository";

    private static String bulkInsertMessage(List<NamedItem> namedItems) {
        return String.format("Inserted %s members", namedItems.size());
    }

    /**
     * Example: stored rows for users A (owner) and B, with the current profile being A, give A
     * rebuilt from the profile with owner true, then B as stored. With no rows, a DEFAULT label
     * yields just the profile as owner and any other label an empty list.
     */
    @Override
    public List<NamedItem> getUsersByLabelId(long labelId) throws IOException {
        table.open();
        TableFilter tableChange = table.newChange();
        tableChange.addCondition(table.getColumnIndex(LabelUsersRepository.labelIdColumn), true, 0, labelId);
        List<NamedItem> members = new ArrayList<>();
        try (Cursor2 cursor = table.queryFiltered(tableChange)) {
            if (cursor == null || cursor.getCount() == 0) {
                NamedItem owner = defaultUser(labelId);
                if (owner != null) {
                    owner.withSelected(true);
                    members.add(owner);
                }
            } else {
                NamedItem owner = buildOwnerUser(labelId);
                while (cursor.hasMoreElements()) {
                    NamedItem item = readLabelUser(cursor.nextElement());
                    // Only the user id is compared, so the table's names for the current user are
                    // replaced by the profile's while the stored owner flag is kept.
                    if (item.getTag().equals(owner.getTag())) {
                        members.add(owner.withSelected(item.isSelected()));
                    } else {
                        members.add(item);
                    }
                }
            }
        }
        return members;
    }

    /**
     * A blank user id skips the table and returns defaultUser; a non-blank id with no matching row
     * returns null without that fallback.
     */
    @Override
    public NamedItem getUserByLabelAndUserId(String userId, long labelId) throws IOException {
        if (StringUtil.isBlank(userId)) {
            return defaultUser(labelId);
        }
        table.open();
        TableFilter tableChange = table.newChange();
        tableChange.addCondition(table.getColumnIndex(LabelUsersRepository.labelIdColumn), true, 0, labelId);
        tableChange.addCondition(table.getColumnIndex(LabelUsersRepository.userIdColumn), true, 6, userId);
        try (Cursor2 cursor = table.queryFiltered(tableChange)) {
            if (cursor != null && cursor.getCount() != 0) {
                return readLabelUser(cursor.nextElement());
            }
        }
        return null;
    }

    /**
     * Overridable source of the current profile used by buildOwnerUser.
     */
    protected ProfileHelper getProfileHelper() {
        return Controller.getInstance().getProfileHelper();
    }

    /**
     * Removes the rows of every label, not just one.
     */
    @Override
    public void reset() throws IOException {
        this.table.open();
        this.table.clear();
    }
}

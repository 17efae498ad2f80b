/*
 * Records which labels are marked as new highlights in a new_highlights table, with one row per
 * label id and a foreign key to labels(_id). The singleton creates the table through
 * PlatformLocator. Reads and changes filter on label_id and run on the RxJava io scheduler, apart
 * from the blocking addHighlight.
 */
package com.gallavio.dal;

import app.dialog.PlatformLocator;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.util.AppLogger;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class NewHighlightsRepository {

    private static NewHighlightsRepository instance;

    public static String ID_COLUMN = "_id";
    public static String LABEL_ID_COLUMN = "label_id";

    /**
     * Parallel arrays: index 0 is _id, which is also the key index passed to createTable, and
     * index 1 is label_id.
     */
    public static final String[] COLUMNS;
    public static final int[]    COLUMN_TYPES;

    static {
        COLUMNS = new String[] {
                "_id",
                "label_id"
        };

        COLUMN_TYPES = new int[] {
                1,
                1
        };
    }

    private final Table table;

    /**
     * The generated statement is "CREATE TABLE IF NOT EXISTS new_highlights (_id integer PRIMARY
     * KEY, label_id integer REFERENCES labels(_id) ON DELETE CASCADE)". SQLite applies the cascade
     * only on connections where foreign keys are enabled.
     */
    private NewHighlightsRepository() {
        String sql="CREATE TABLE IF NOT EXISTS %s (%s integer PRIMARY KEY, %s integer REFERENCES %s(%s) ON DELETE CASCADE)";
        String query = String.format(sql, "new_highlights", ID_COLUMN, LABEL_ID_COLUMN, "labels", "_id");
        PlatformLocator.setLanguage(query);
        table = PlatformLocator.createTable("new_highlights", COLUMNS, COLUMN_TYPES, 0);
    }

    public static NewHighlightsRepository getInstance() {
        if(instance==null) {
            synchronized(NewHighlightsRepository.class) {
                if(instance==null) {
                    instance = new NewHighlightsRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks the calling thread. _id is not set here, and any failure is logged, not rethrown.
     */
    public void addHighlight(Label label) {
        try {
            table.open();
            final Record newRecord = table.newRecord();
            newRecord.setLong(newRecord.findColumn(LABEL_ID_COLUMN), label.getId());
            table.insertRecord(newRecord);
        } catch(Exception e) {
            AppLogger.errorWithCause(TAG, () -> errorMessage(), e);
        }
    }

    /**
     * True when at least one row has this label id. The cursor is closed even when the query
     * throws.
     */
    private Boolean existsForLabel(Label label) throws Exception {
        Cursor2 cursor = null;
        try {
            table.open();
            TableFilter where = table.newChange();
            where.addCondition(table.getColumnIndex(LABEL_ID_COLUMN), false, 0, label.getId());
            cursor = table.queryFiltered(where);

            return cursor.getCount() != 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Deletes every row whose label_id equals the label's id.
     */
    private void insertForLabel(Label label) throws Throwable {
        table.open();
        TableFilter where = table.newChange();
        where.addCondition(table.getColumnIndex(LABEL_ID_COLUMN), false, 0, label.getId());
        table.deleteWhere(where);
    }

    private static String errorMessage() {
        return "error adding highlight to new highlights table";
    }

    private static final String TAG = "NewHighlightsRepository";

    /**
     * Emits a single Boolean and completes, with the query run on the io scheduler.
     */
    public Observable<Boolean> isHighlightedAsync(Label label) {
        return Observable.fromCallable(() -> existsForLabel(label))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Runs insertForLabel on the io scheduler, which removes the label's rows, and completes with
     * any exception it throws as the error.
     */
    public Completable addHighlightAsync(Label label) {
        return Completable.fromAction(() -> insertForLabel(label))
                .subscribeOn(Schedulers.io());
    }
}

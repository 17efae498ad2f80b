/*
 * Stores a label's cover, meaning a cover item id plus a boundary rectangle, in the cover_id and
 * cover_boundary columns of the labels table held by Controller. The boundary is saved as one
 * comma-joined string of four coordinates and parsed back on read. Reads and writes both find the
 * row with table.newChangeFor(id). Failures are logged, not thrown, and show up as a null result
 * or a skipped update.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.label.model.Boundary;
import com.gallavio.label.model.Cover;
import com.gallavio.label.model.Point;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

public class CoverRepository implements CoverStore{

    private final String TAG = "CoverRepository";
    private final Table table;
    private static CoverStore instance;

    private CoverRepository() {
        table = Controller.getInstance().getLabels().getTable();
    }

    /**
     * Writes upper-left x and y, then lower-right x and y, joined by commas. A null boundary, or
     * any exception while reading the points, gives null, which is stored as-is.
     */
    private String boundaryToString(Boundary boundary) {
        if (boundary == null) {
            return null;
        }
        String boundaryString = null;
        try {
            boundaryString = StringUtil.join(Arrays.asList(boundary.getUpperleft().getX().toString(),
                    boundary.getUpperleft().getY().toString(),
                    boundary.getLowerright().getX().toString(),
                    boundary.getLowerright().getY().toString()), ",");
        } catch (Exception e) {
            AppLogger.error(TAG, "unable to convert boundary to string " + boundary, e);
        }
        return boundaryString;
    }

    /**
     * Expects at least four comma-separated numbers in the order boundaryToString writes them.
     * Fewer parts, or a non-number, throw instead of returning null.
     */
    private Boundary stringToBoundary(String boundaryString) {
        if (boundaryString == null) {
            return null;
        }
        String[] values = boundaryString.split(",");

        Boundary b = new Boundary();
        b.setUpperleft(new Point(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
        b.setLowerright(new Point(Double.parseDouble(values[2]), Double.parseDouble(values[3])));
        return b;
    }

    /**
     * Builds the singleton lazily. The second null check inside the lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static CoverStore getInstance() {
        if(instance==null) {
            synchronized(CoverRepository.class) {
                if(instance==null) {
                    instance = new CoverRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the table on each call and returns the first matching record. It returns null when
     * nothing matches or an IOException occurs, and the cursor is closed in every case.
     */
    private Record findLabel(long labelId) {
        Cursor2 cursor = null;
        Record record = null;
        try {
            table.open();

            TableFilter where = table.newChangeFor(labelId);
            cursor = table.queryFiltered(where);
            if (cursor.hasMoreElements()) {
                record = cursor.nextElement();
            }
            if (record == null) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug(TAG, "Unable to retrieve label from table");
                }
            }
        } catch (IOException e){
            if (AppLogger.isLoggable(2)) {
                AppLogger.error(TAG, "Unable to get label with labelid" + labelId, e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    @Override
    public Cover getCover(long id) {
        Record record = findLabel(id);
        return toCover(record);
    }

    /**
     * A missing row is a silent no-op, apart from the log, so putCover never creates a label. Any
     * exception is logged and swallowed, leaving the row as it was.
     */
    @Override
    public void putCover(long id, Cover cover) {
        Cursor2 cursor = null;
        Record record = null;
        try {
            table.open();

            TableFilter where = table.newChangeFor(id);
            cursor = table.queryFiltered(where);
            if (cursor.hasMoreElements()) {
                record = cursor.nextElement();
            }
            if (record == null) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug(TAG, "Unable to retrieve label from table");
                }
                return;
            }

            // Both cover columns are overwritten together. A null boundary therefore clears any
            // boundary stored before.
            record.setLong(table.getColumnIndex("cover_id"), cover.getCoverItemId());
            record.setString(table.getColumnIndex("cover_boundary"), boundaryToString(cover.getBoundary()));

            table.updateRecord(record);
        } catch (Exception e) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.error(TAG, "Unable to update label cover locally", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Cover getCoverFromRow(Record record) {
        return toCover(record);
    }

    /**
     * Returns null when there is no record or cover_id is null. A missing boundary still gives a
     * Cover, with a null boundary.
     */
    protected Cover toCover(Record record) {
        if (record==null) {
            return null;
        }
        // The raw value is cast to Long, so the column must hold an integer or null.
        Long coverItemId = (Long) record.getValue(record.findColumn("cover_id"));
        if (coverItemId == null) {
            return null;
        }
        Cover cover = new Cover();
        cover.setCoverItemId(coverItemId);
        String boundaryString = record.getString(record.findColumn("cover_boundary"));
        cover.setBoundary(stringToBoundary(boundaryString));
        return cover;
    }
}

/*
 * Static helpers over an Android Cursor: remapping a column's reported type, resolving the current
 * row's Label through the Controller singleton, and positioning a cursor on the row whose id
 * column matches a given id.
 */
package app.android;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.util.Logger;

public class CursorUtils {
    public static int getColumnType(Cursor cursor, int i) {
        int type = cursor.getType(i);
        // Type 1 passes through, type 3 is reported as 0, and any other type comes from a second
        // getType call.
        if (type == 1) {
            return 1;
        }
        if (type != 3) {
            return cursor.getType(i);
        }
        return 0;
    }

    public static Label getLabel(Cursor mediaCursor) {
        // A null cursor, or one past the last row, yields null; a missing _id column makes
        // getColumnIndexOrThrow throw IllegalArgumentException.
        if (mediaCursor != null && !mediaCursor.isAfterLast()) {
            return Controller.getInstance().getLabels().getLabelById(
                    mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow("_id")));
        }
        return null;
    }

    public static void seekToId(Cursor mediaCursor, Long mediaId) {
        seekToIdInColumn(mediaCursor, mediaId, "id");
    }

    public static void seekToIdInColumn(Cursor mediaCursor, Long mediaId, String idColumnName) {
        Logger.debug("AndroidDataUtils", "Seeking id " + mediaId);
        int idColumn = mediaCursor.getColumnIndexOrThrow(idColumnName);
        // Linear scan from the first row, where mediaId is unboxed for the comparison, so a null
        // id throws. An empty cursor or no match ends at position -1, so a following moveToNext
        // lands on the first row.
        mediaCursor.moveToFirst();
        Logger.debug("AndroidDataUtils", "Moved to first item ");
        while (!mediaCursor.isAfterLast()) {
            long otherId = mediaCursor.getLong(idColumn);
            if (otherId == mediaId) {
                Logger.debug("AndroidDataUtils", "found item with id " + mediaId + " at position " + mediaCursor.getPosition() + "/" + mediaCursor.getCount());
                break;
            }
            mediaCursor.moveToNext();
        }
        if (mediaCursor.isAfterLast()) {
            Logger.debug("AndroidDataUtils", "unable to find itm wit id " + mediaId + ", going back to before first");
            mediaCursor.moveToPosition(-1);
        }
    }

}

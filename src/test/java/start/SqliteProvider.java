package start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;

/** What the device's provider stand-ins of the job tests share: tables in an in-memory SQLite database, a row by its id. */
abstract class SqliteProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** The table that the uri names. */
    abstract String table(Uri uri);

    /** The selection, narrowed to the row whose id ends the uri (the id is bound by {@link #args}). */
    static String where(Uri uri, String selection) {
        if (byId(uri)) {
            return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
        }
        return selection;
    }

    /** The selection's arguments, then the id that ends the uri. */
    static String[] args(Uri uri, String[] args) {
        if (!byId(uri)) {
            return args;
        }
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }

    private static boolean byId(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

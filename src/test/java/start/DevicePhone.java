package start;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's messages and call log providers ("sms" and "call_log"): the SMS rows
 * (content://sms/) and the calls (content://call_log/calls) in an in-memory SQLite database each, and the
 * messages' thread ids (content://mms-sms/threadID).
 */
public class DevicePhone extends SqliteProvider {

    /** Installs both providers; returns the messages one and the call log one. */
    public static DevicePhone[] install() {
        Robolectric.setupContentProvider(DevicePhone.class, "mms-sms"); // the threads' ids, which a restored SMS asks for
        return new DevicePhone[] {Robolectric.setupContentProvider(DevicePhone.class, "sms"),
                Robolectric.setupContentProvider(DevicePhone.class, CallLog.AUTHORITY)};
    }

    /** A received text message from the address. */
    public static Uri addSms(DevicePhone sms, String address, String body, long date) {
        ContentValues row = new ContentValues();
        row.put("type", 1);
        row.put("thread_id", 1);
        row.put("address", address);
        row.put("date", date);
        row.put("date_sent", date);
        row.put("body", body);
        return sms.insert(Uri.parse("content://sms/inbox"), row);
    }

    /** An incoming call from the number, of the duration in seconds. */
    public static Uri addCall(DevicePhone calls, String number, long date, long duration) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, duration);
        row.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        return calls.insert(CallLog.Calls.CONTENT_URI, row);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, thread_id INTEGER,"
                + " address TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, subject TEXT, body TEXT,"
                + " protocol INTEGER DEFAULT 0, service_center TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, new INTEGER DEFAULT 1)");
        return true;
    }

    /** The messages' threads (content://mms-sms/threadID?recipient=…): every address is in thread 1. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if ("mms-sms".equals(uri.getAuthority())) {
            MatrixCursor thread = new MatrixCursor(new String[] {"_id"});
            thread.addRow(new Object[] {1L});
            return thread;
        }
        return super.query(uri, projection, selection, args, order);
    }

    @Override
    String table(Uri uri) {
        return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "sms";
    }
}

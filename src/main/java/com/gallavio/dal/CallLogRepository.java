/*
 * Reads the device call log into CallLogEntry objects and replaces it from a list of entries
 * through the platform ContentResolver. Reading and clearing run on the RxJava io scheduler.
 * storeAll deletes every existing row before inserting the given entries one by one, and emits a
 * DownloadProgress count as it goes.
 */
package com.gallavio.dal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import androidx.annotation.NonNull;

import com.gallavio.util.DownloadProgress;
import com.gallavio.util.RxLogs;
import com.gallavio.util.AppLogger;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CallLogRepository {

    private Context context;
    public CallLogRepository(Context context) {
        this.context = context;
    }

    /**
     * Queries the whole call log once per subscription on the io scheduler and emits the full
     * list. The list is empty when the query returns no cursor or no rows.
     */
    public Single<List<CallLogEntry>> observeCallLog() {
        return Single.fromCallable(this::queryCallLog)
                .compose(RxLogs.logCompletableTransformer(TAG))
                .subscribeOn(Schedulers.io());
    }

    @NonNull
    private List<CallLogEntry> queryCallLog() {
        final List<CallLogEntry> entries = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();
        // A null projection returns every column. readEntry looks up only the five it needs.
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null,null,null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    entries.add(readEntry(cursor));
                } while (cursor.moveToNext());
            }
        }

        // The cursor is closed only after every row has been copied out, because readEntry reads
        // through it.
        if (cursor != null) {
            cursor.close();
        }

        return entries;
    }

    /**
     * Clearing must finish before any insert, so the result is a full replacement, not a merge.
     * scan emits its seed first, so three entries yield 0/3, 1/3, 2/3 and 3/3. An empty list
     * clears the log and emits only 0/0.
     */
    public Observable<DownloadProgress> storeAll(List<CallLogEntry> entries) {
        return clearAsync()
                .andThen(Observable.fromIterable(entries))
                .doOnNext(this::insertEntry)
                .compose(RxLogs.logObservableTransformer(TAG))
                .scan(new DownloadProgress(0L, entries.size()),
                        CallLogRepository::accumulate);
    }

    private void clearCallLog() {
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
    }

    public Completable clearAsync() {
        return Completable.fromAction(this::clearCallLog).subscribeOn(Schedulers.io());
    }

    private ContentValues toContentValues(CallLogEntry callLogEntry) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, callLogEntry.number);
        values.put(CallLog.Calls.DATE, callLogEntry.date);
        values.put(CallLog.Calls.DURATION, callLogEntry.duration);
        values.put(CallLog.Calls.TYPE, callLogEntry.type);
        values.put(CallLog.Calls.NEW, callLogEntry.newEntry);
        return values;
    }

    private static final String TAG = "CallLogRepository";

    /**
     * The entry itself is ignored. Each step adds one to partial and keeps total unchanged.
     */
    private static DownloadProgress accumulate(
            DownloadProgress downloadProgress,
            CallLogEntry callLogEntry) throws Throwable {
        return new DownloadProgress(downloadProgress.getPartial() + 1L,
                downloadProgress.getTotal());
    }

    private static String storedMessage(Uri uri) {
        return "Stored call log entry with uri: " + uri;
    }

    /**
     * getColumnIndex returns -1 for a missing column, and the cursor getters then throw. Rows must
     * therefore come from a query that includes all five columns.
     */
    private CallLogEntry readEntry(Cursor cursor) {
        CallLogEntry callLogEntry = new CallLogEntry();

        callLogEntry.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        callLogEntry.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        callLogEntry.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        callLogEntry.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        callLogEntry.newEntry = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));

        return callLogEntry;
    }

    /**
     * A null URI from insert is not treated as an error. Only successful inserts are logged.
     */
    private void insertEntry(CallLogEntry callLogEntry) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = toContentValues(callLogEntry);
        Uri uri = resolver.insert(CallLog.Calls.CONTENT_URI, contentValues);

        if (uri != null) {
            AppLogger.debugWith(TAG, () -> storedMessage(uri));
        }
    }
}

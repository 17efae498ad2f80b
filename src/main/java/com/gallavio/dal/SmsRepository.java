package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import androidx.annotation.NonNull;

import com.gallavio.util.DownloadProgress;
import com.gallavio.util.Logger;
import com.gallavio.util.RxLogs;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsRepository {

    private Context context;

    public SmsRepository(Context context) {
        this.context = context;
    }

    /**
     * The thread id is resolved on the device from the address rather than copied from the entry,
     * so imported messages join the local thread for that address; booleans are written as 1 or 0.
     */
    private ContentValues toContentValues(SMSEntry entry) {
        ContentValues row = new ContentValues();
        row.put("type", entry.type);
        row.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, entry.address));
        row.put("address", entry.address);
        row.put("date", entry.date);
        row.put("date_sent", entry.dateSent);
        row.put("read", entry.read? 1 : 0);
        row.put("seen", entry.seen? 1 : 0);
        row.put("status", entry.status);
        row.put("subject", entry.subject);
        row.put("body", entry.body);
        row.put("protocol", entry.protocol);
        row.put("service_center", entry.serviceCenter);
        row.put("type", entry.type);
        return row;
    }

    @NonNull
    private List<SMSEntry> readAllSms() {
        List<SMSEntry> entries = new ArrayList<>();
        // Null projection and selection load every column of every message; a null or empty cursor
        // yields an empty list.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/"),
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                entries.add(readSmsEntry(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return entries;
    }

    private void deleteAllSms() {
        context.getContentResolver().delete(Uri.parse("content://sms/"),null, null);
    }

    /**
     * Deletes every message in the provider, not only ones imported here.
     */
    public Completable clearAll() {
        return Completable.fromAction(this::deleteAllSms)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<SMSEntry>> observeAllSms() {
        return Single.fromCallable(this::readAllSms)
                .compose(RxLogs.logCompletableTransformer(TAG))
                .subscribeOn(Schedulers.io());
    }

    public Observable<DownloadProgress> importSms(List<SMSEntry> entries) {
        // clearAll must complete before the first entry is emitted, and sorting buffers every
        // entry so inserts run oldest first. scan emits its seed first, so n entries give n + 1
        // progress values, for 3 entries 0/3, 1/3, 2/3, 3/3. The per-thread pass runs only after
        // all inserts succeed, not on error, and the whole chain runs on io.
        return clearAll()
                .andThen(Observable.fromIterable(entries))
                .sorted(SmsDateComparator.instance)
                .doOnNext(this::storeSms)
                .scan(new DownloadProgress(0L, entries.size()), SmsRepository::accumulateCount)
                .doOnComplete(this::removeDuplicateThreads)
                .compose(RxLogs.logErrorTransformer(TAG))
                .subscribeOn(Schedulers.io());
    }

    private static DownloadProgress accumulateCount(DownloadProgress acc, SMSEntry smsEntry) {
        return new DownloadProgress(acc.getPartial() + 1L, acc.getTotal());
    }

    private SMSEntry readSmsEntry(Cursor cursor) {
        SMSEntry entry = new SMSEntry();
        // Columns are looked up by name on each row, matching the keys written by toContentValues.
        entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
        entry.type = cursor.getInt(cursor.getColumnIndex("type"));
        entry.threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
        entry.address = cursor.getString(cursor.getColumnIndex("address"));
        entry.date = cursor.getLong(cursor.getColumnIndex("date"));
        entry.dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
        entry.read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
        entry.seen = cursor.getInt(cursor.getColumnIndex("seen")) != 0;
        entry.status = cursor.getInt(cursor.getColumnIndex("status"));
        entry.subject = cursor.getString(cursor.getColumnIndex("subject"));
        entry.body = cursor.getString(cursor.getColumnIndex("body"));
        entry.protocol = cursor.getInt(cursor.getColumnIndex("protocol"));
        entry.serviceCenter = cursor.getString(cursor.getColumnIndex("service_center"));
        return entry;
    }

    /**
     * A null uri means the insert returned no row; it is then simply not logged.
     */
    private void storeSms(SMSEntry entry) {
        ContentValues row = toContentValues(entry);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/"), row);
        if (uri != null) {
            Logger.debug(TAG, "Stored message with uri: " + uri);
        }
    }

    // Inserts and immediately deletes one copy of a message per thread
    private void removeDuplicateThreads() {
        List<SMSEntry> entries  = readAllSms();
        Map<String, SMSEntry> map = new HashMap<>();
        for(SMSEntry entry: entries) {
            // When a thread has several messages, the last one read overwrites the earlier ones,
            // so each thread id maps to one entry.
            map.put(entry.threadId, entry);
        }
        for(String threadId: map.keySet()) {
            SMSEntry entry = map.get(threadId);
            ContentValues row = toContentValues(entry);
            Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/"), row);
            if(uri != null) {
                Logger.debug(TAG, "Deleting useless message message: " + uri);
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    private static final String TAG = "SmsRepository";

    private static class SmsDateComparator implements Comparator<SMSEntry> {
        public static SmsDateComparator instance = new SmsDateComparator();

        @Override
        public int compare(SMSEntry lhs, SMSEntry rhs) {
            // A null entry sorts as date 0, ahead of any message with a positive date.
            Long d1 = lhs != null? lhs.date : 0;
            Long d2 = rhs != null? rhs.date : 0;
            return d1.compareTo(d2);
        }
    }
}

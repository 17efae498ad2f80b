/*
 * Connects the Android sync framework to the app's own sync scheduling. The service hands out the
 * binder of one adapter shared by the whole process. Each sync the framework asks for only
 * schedules a single contacts sync; no contacts are synced inside onPerformSync.
 */
package com.gallavio.contacts.work;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The system's sync adapter for the app's contacts: a sync the system asks for schedules one
 * contacts sync of the app.
 */
public class ContactsSyncAdapterService extends Service {

    /**
     * The adapter is static and is created only once under this lock, so every instance of the
     * service in the process returns the same binder.
     */
    private static final Object lock = new Object();
    private static AbstractThreadedSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        ContactsSyncAdapter(Context context) {
            // true is the autoInitialize flag of AbstractThreadedSyncAdapter.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            // Returns as soon as the sync is scheduled and never writes to syncResult.
            ContactsSyncScheduler.create(getContext()).scheduleSingleSync();
        }
    }
}

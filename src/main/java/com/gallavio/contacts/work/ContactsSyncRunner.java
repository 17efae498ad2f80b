package com.gallavio.contacts.work;

import android.content.Context;

import app.contacts.sync.ContactsSyncManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.contacts.sync.ContactSyncSource;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;

import java.util.Optional;

/**
 * What a contacts sync worker runs: decides whether a sync is due and runs it against the server
 * with the user's credentials, then saves the source's state.
 */
public class ContactsSyncRunner {

    private static final String TAG_LOG = "ContactsSyncRunner";

    private final Context context;

    public ContactsSyncRunner(Context context) {
        this.context = context;
    }

    /**
     * A sync is due when it is enabled, the user is logged in and the contacts source can be set
     * up (the permission is granted). With checkLocalChanges only when contacts changed since the
     * last sync.
     */
    public boolean shouldSync(boolean checkLocalChanges) {
        ContactsSyncManager manager = ContactsSyncManager.getInstance();
        if (!manager.getSettings().isEnabled() || !manager.getSettings().isFirstSync()
                || !manager.isEnabledFor(context)) {
            return false;
        }
        if (!checkLocalChanges) {
            return true;
        }
        try {
            manager.getSyncSource().updatePendingCount();
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, "Cannot read the local changes", e);
        }
        return manager.getSyncHelper().hasPendingItems();
    }

    /**
     * Runs the sync, a reset in the given direction when there is one.
     * @return true when the sync completed
     */
    public boolean syncWith(Optional<Integer> resetDirection) {
        ContactsSyncManager manager = ContactsSyncManager.getInstance();
        ContactSyncSource source = manager.getSyncSource();
        if (source == null) {
            if (!manager.isEnabledFor(context)) {
                return false;
            }
            source = manager.getSyncSource();
        }
        manager.getController().start();
        try {
            Configuration configuration = AppInitializer.fromContext(context).getSettings();
            source.sync(new SapiHandler(configuration, configuration.buildSyncConfig()), resetDirection.orElse(-1));
            return true;
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, "Contacts sync failed", e);
            return false;
        } finally {
            manager.getController().release();
            manager.getSyncHelper().saveConfig();
        }
    }
}

package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.contacts.sync.SyncConfigInfo;
import com.gallavio.contacts.syncml.spds.SyncmlDeviceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.util.Logger;

import app.sync.model.SyncListener;
import app.sync.model.SyncSource;

/**
 * Runs one source's sync: sets the mode (two-way, or slow when asked) and lets the source exchange
 * its items. A cancel reaches the source that is running.
 */
public class SyncEngine implements SyncListener {

    private static final String TAG_LOG = "SyncEngine";

    /** SyncML modes the sources take in setSyncMode. */
    private static final int TWO_WAY = 200;
    private static final int SLOW = 201;

    private final SyncConfigInfo deviceInfo;
    private final SyncmlDeviceConfig deviceConfig;
    private final Configuration configuration;

    private SyncSource running;
    private boolean cancelled;

    public SyncEngine(SyncConfigInfo deviceInfo, SyncmlDeviceConfig deviceConfig, Configuration configuration) {
        this.deviceInfo = deviceInfo;
        this.deviceConfig = deviceConfig;
        this.configuration = configuration;
    }

    @Override
    public void onSourceSynced(SyncSource source, int status, boolean slowSync) throws SyncException {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            running = source;
        }
        try {
            Logger.info(TAG_LOG, "sync of " + source.getName() + " (status " + status + ", slow " + slowSync + ")");
            source.setSyncMode(slowSync ? SLOW : TWO_WAY);
            source.sync();
        } finally {
            synchronized (this) {
                running = null;
            }
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        if (running != null) {
            running.cancel();
        }
    }
}

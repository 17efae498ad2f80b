/*
 * Schedules a periodic snapshot backup with WorkManager. create wraps the application context, and
 * schedule reads the backup period in hours from the app's Customization and enqueues
 * SnapshotsBackupWorker under a fixed unique work name, to run only with a network connection.
 */
package app.snapshot;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.work.snapshot.SnapshotsBackupWorker;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Logger;

import java.util.concurrent.TimeUnit;

public class SnapshotBackupScheduler {
    private final Context context;

    private SnapshotBackupScheduler(Context context) {
        // Keeps the application context instead of the caller's context, so no activity stays
        // referenced after it ends.
        this.context = context.getApplicationContext();
    }

    public static SnapshotBackupScheduler create(Context context) {
        return new SnapshotBackupScheduler(context);
    }

    /**
     * Needs the app initializer to have a controller for this context, since the period comes from
     * its customization.
     */
    public void schedule() {
        Logger.info("SnapshotBackupScheduler", this::schedulingMessage);
        Customization customization = AppInitializer.fromContext(context).getController().getCustomization();
        PeriodicWorkRequest snapshotBackupsWorkRequest =
                new PeriodicWorkRequest.Builder(SnapshotsBackupWorker.class,
                        customization.getScheduledBackupPeriod(),
                        TimeUnit.HOURS)
                        .addTag("SnapshotsBackupWork")
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();
        // KEEP under a unique name means calling schedule again leaves an already enqueued backup
        // as it is, so a changed period does not replace a work request that is already scheduled.
        WorkManager.getInstance()
                .enqueueUniquePeriodicWork("SnapshotsBackupUniqueWorkName",
                        ExistingPeriodicWorkPolicy.KEEP,
                        snapshotBackupsWorkRequest);
    }

    private String schedulingMessage() {
        return "Scheduling periodic snapshot backup";
    }
}

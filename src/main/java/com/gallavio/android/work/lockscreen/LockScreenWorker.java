package com.gallavio.android.work.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.lockscreen.LockScreenUpdater;

import com.gallavio.android.AppInitializer;
import com.gallavio.util.Logger;

import java.util.concurrent.TimeUnit;

import app.factory.ServiceProvider;

/**
 * A worker class to automatically change the current lock screen picture.
 */
public class LockScreenWorker extends Worker
{

    private static final String TAG_LOG = "LockScreenWorker";
    private static final String WORK_NAME = "LockScreenWork";
    private static final long INTERVAL_HOURS = 24;

    public LockScreenWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private static String schedulingMessage() {
        return "Scheduling work";
    }

    /**
     * Schedules to change the current lock screen picture with a new random one
     * on a daily basis.
     */
    public static void schedule(Context context) {
        // The message is built through a supplier, so it is produced only when the logger uses it.
        Logger.debugWith(TAG_LOG, () -> schedulingMessage());
        WorkManager workManager = WorkManager.getInstance(context);
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(LockScreenWorker.class, INTERVAL_HOURS, TimeUnit.HOURS)
                        .addTag(WORK_NAME)
                        .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                        .build();
        // With ExistingPeriodicWorkPolicy.KEEP, calling schedule again keeps any work already
        // enqueued under "LockScreenUniqueWorkName", so the 24 h period is not restarted.
        workManager.enqueueUniquePeriodicWork(
                "LockScreenUniqueWorkName",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest);
    }

    private static String cancelMessage() {
        return "Cancelling all pending workers";
    }

    /**
     * Cancels all lock screen pending workers.
     */
    public static void cancel(Context context) {

        Logger.info(TAG_LOG, () -> cancelMessage());
        WorkManager workManager = WorkManager.getInstance(context);
        // Cancellation goes by WORK_NAME, the value given to the request builder. It does not use
        // the unique work name from schedule.
        workManager.cancelAllWorkByTag(WORK_NAME);
    }

    private static String runningMessage() {
        return "Running work";
    }

    private static String nullPictureMessage() {
        return "Random favorite picture is null, rescheduling work";
    }

    private static String changeMessage() {
        return "Change!!";
    }

    /**
     * Fetches one random favorite image from the repository and set it as
     * the current lock screen picture.
     */
    @NonNull
    @Override
    public Result doWork() {
        Logger.debugWith(TAG_LOG, () -> runningMessage());
        // The returned instance is not used. The call comes before the services below are created.
        AppInitializer.getInstance();
        LockScreenUpdater lockScreenUpdater = new LockScreenUpdater(
                getApplicationContext(),
                ServiceProvider.createTaskQueue(),
                ServiceProvider.createDomainServices(getApplicationContext().getApplicationContext()));

        Bitmap randomBitmap = lockScreenUpdater.fetchBitmap();
        // Without a picture the wallpaper is left unchanged and Result.retry() is returned. After a
        // change the result is Result.success() instead.
        if (randomBitmap == null) {
            Logger.debugWith(TAG_LOG, () -> nullPictureMessage());
            return Result.retry();
        } else {
            lockScreenUpdater.setWallpaper(randomBitmap);
            Logger.debugWith(TAG_LOG, () -> changeMessage());

            return Result.success();
        }
    }
}

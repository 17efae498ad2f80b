/*
 * WorkManager job that checks one content URI for media to auto-import. It skips the work while a
 * credential check is pending, and when picture and video access is missing it shows a
 * media-backup notification but carries on. It then runs the Single from
 * AutoImportHandler.checkImport on a shared single thread and waits for it; true asks WorkManager
 * to retry and false reports success. On every path, including the early return and a thrown
 * exception, the finally block logs completion and reschedules auto-import if the input data sets
 * the reschedule flag.
 */
package com.gallavio.android.work.media.autoimport;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.autoimport.AutoImportHandler;

import app.dialog.PlatformLocator;

public class AutoImportWorker extends Worker {

    /**
     * Shared by all instances, so concurrent workers run their import checks one after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public AutoImportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private NotificationController notificationController() {
        return AppInitializer.getInstance().getController().getNotificationController();
    }

    private boolean hasPermissions() {
        Context context = getApplicationContext();
        return Permissions.PermissionChecker.create(context).hasPicturesAndVideosAccess();
    }

    private Single<Boolean> createImportTask() {
        Data data = getInputData();
        if (!data.getKeyValueMap().containsKey("WORK_EXTRA_URI")) {
            // Thrown out of doWork(). The finally block still logs completion and may reschedule first.
            throw new IllegalStateException("WORK_EXTRA_URI extra is missing");
        }

        String uriString = data.getString("WORK_EXTRA_URI");
        Uri uri = Uri.parse(uriString);
        AutoImportHandler handler = new AutoImportHandler(getApplicationContext());

        return handler.checkImport(uri);
    }

    private String receivedRequestMessage() {
        return String.format("Received request to start work with tag '%s'", getTags());
    }

    private static String notLoggedInMessage() {
        return "User not logged in, do not execute this work";
    }

    private String completedMessage() {
        return String.format("Work with tag '%s' completed", getTags());
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info(AutoImportWorker.class.getSimpleName(), () -> receivedRequestMessage());

        try {
            // Reports success so the request is not retried while the check is pending; the
            // finally block still runs.
            if (Controller.getInstance().getConfiguration().isCredCheckPending()) {
                Logger.info(AutoImportWorker.class.getSimpleName(), () -> notLoggedInMessage());
                return Result.success();
            }

            // The notification does not stop the work; the import check below runs with or without
            // access.
            if (!hasPermissions()) {
                notificationController().showMediaBackupNotification();
            }
            // checkImport is called on the worker thread, but subscribeOn moves the subscription
            // onto the executor's thread.
            Single<Boolean> observable = createImportTask()
                    .subscribeOn(Schedulers.from(executor));

            boolean result = observable.blockingGet();
            if (result) {
                return Result.retry();
            } else {
                return Result.success();
            }
        } finally {
            Logger.info(AutoImportWorker.class.getSimpleName(), () -> completedMessage());

            Data data = getInputData();
            // The flag defaults to false, so requests without it are never rescheduled. When it is
            // set, rescheduling happens after the Result is chosen, for retry and success alike.
            boolean shouldReschedule = data.getBoolean("WORK_EXTRA_RESCHEDULE_CONTENT_URI", false);
            if (shouldReschedule) {
                PlatformLocator.getAppController().rescheduleAutoImport();
            }
        }
    }
}

/*
 * Background WorkManager job that validates one media source's content. scheduleValidation queues
 * a unique one-time request that carries the source id, waits 10 seconds and needs a network
 * connection. doWork resolves that id to a SyncSource and runs the Callable from
 * ServiceProvider.createSyncController on a shared single thread. The Callable's Boolean then
 * decides between retrying and succeeding.
 */
package com.gallavio.android.work.media;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.factory.ServiceProvider;

import app.plugins.SourceManager;
import app.plugins.SyncSource;

public class ContentValidationWorker
        extends Worker {

    /**
     * One thread shared by every worker instance, so validation tasks from overlapping workers run
     * one at a time.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public ContentValidationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private Controller controller() {
        return AppInitializer.fromContext(getApplicationContext()).getController();
    }

    private static String schedulingMessage(String sourceName) {
        return "Scheduling delayed content validation for " + sourceName;
    }

    /**
     * Creates a task that runs the media validation procedure
     */
    private Callable<Boolean> createValidationTask() {
        SyncSource source = findSyncSource();
        return ServiceProvider.createSyncController(source);
    }

    private SyncSource findSyncSource() {
        Data inputData = getInputData();
        // Without the key, null is returned rather than a lookup of source 0; the 0 is only
        // getInt's fallback when the key is present.
        if (inputData.getKeyValueMap().containsKey("REFRESHABLE_PLUGIN_EXTRA")) {
            int sourceId = inputData.getInt("REFRESHABLE_PLUGIN_EXTRA", 0);
            return controller().getTaskQueue().getSourceById(sourceId);
        }
        return null;
    }

    /**
     * Schedules the Content Validation worker with an extra parameter which
     * identifies the media source for the media which must be validated.
     *
     * @param sourceId an identifier for the media source
     */
    public static void scheduleValidation(int sourceId) {
        String source = SourceManager.getSourceTypeName(sourceId);
        Logger.info(ContentValidationWorker.class.getSimpleName(), () -> schedulingMessage(source));
        WorkManager workManager = WorkManager.getInstance();
        OneTimeWorkRequest.Builder worker = new OneTimeWorkRequest.Builder(ContentValidationWorker.class)
                .addTag("ContentValidationWork")
                .setInputData(
                        new Data.Builder()
                                .putInt("REFRESHABLE_PLUGIN_EXTRA", sourceId)
                                .build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(10, TimeUnit.SECONDS);

        // Uses the same string as the tag. REPLACE cancels any existing work under this name, so
        // scheduling twice within the 10 s delay keeps only the second source id.
        workManager.enqueueUniqueWork(
                "ContentValidationWork",
                ExistingWorkPolicy.REPLACE,
                worker.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        // blockingGet holds the worker thread until the executor finishes the Callable, and an
        // error from the Callable surfaces from blockingGet instead of a Result.
        Callable<Boolean> validationTask = createValidationTask();
        Single<Boolean> observable = Single.fromCallable(validationTask)
                .subscribeOn(Schedulers.from(executor));

        // The task's Boolean picks the result: true gives Result.retry() and false gives Result.success().
        return observable.blockingGet()
                ? Result.retry()
                : Result.success();
    }
}

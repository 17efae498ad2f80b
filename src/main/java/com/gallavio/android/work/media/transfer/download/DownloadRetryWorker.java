/*
 * Schedules delayed one-shot WorkManager work that restarts the pending download queue.
 * retryScheduler exposes schedule as a RetryScheduler so queue code can ask for a later retry.
 */
package com.gallavio.android.work.media.transfer.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import transfer.QueueRunner;
import transfer.RetryScheduler;

import app.download.PendingDownloadStore;

import java.util.concurrent.TimeUnit;

public class DownloadRetryWorker extends Worker {

    public DownloadRetryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static RetryScheduler retryScheduler() {
        return DownloadRetryWorker::schedule;
    }

    public static void schedule(int count, TimeUnit timeUnit) {
        // Each call enqueues a separate request, so calling schedule(30, SECONDS) twice gives two
        // runs, each no earlier than thirty seconds after its own call.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(DownloadRetryWorker.class)
                .addTag("DownloadRetryWork")
                .setInitialDelay(count, timeUnit)
                .build());
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        QueueRunner.create(PendingDownloadStore.getInstance(getApplicationContext())).start();
        // The result does not depend on the queue: success follows whenever start returns
        // normally.
        return ListenableWorker.Result.success();
    }
}

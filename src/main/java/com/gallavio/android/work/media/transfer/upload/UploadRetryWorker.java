/*
 * Schedules delayed one-shot WorkManager work that starts a QueueRunner over the pending upload
 * repository. retryScheduler hands schedule to callers as a RetryScheduler.
 */
package com.gallavio.android.work.media.transfer.upload;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.transfer.upload.PendingUploadRepository;

import transfer.QueueRunner;
import transfer.RetryScheduler;

import java.util.concurrent.TimeUnit;

public class UploadRetryWorker extends Worker {

    public UploadRetryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static RetryScheduler retryScheduler() {
        return UploadRetryWorker::schedule;
    }

    public static void schedule(int count, TimeUnit timeUnit) {
        // Requests are not unique: every call adds another run under the same tag, delayed by
        // count units of timeUnit, so schedule(2, MINUTES) waits at least two minutes.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(UploadRetryWorker.class)
                .addTag("UploadRetryWork")
                .setInitialDelay(count, timeUnit)
                .build());
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        QueueRunner.create(PendingUploadRepository.getInstance(getApplicationContext())).start();
        // Success follows whenever start returns normally, whatever the outcome of the queued
        // uploads.
        return ListenableWorker.Result.success();
    }
}

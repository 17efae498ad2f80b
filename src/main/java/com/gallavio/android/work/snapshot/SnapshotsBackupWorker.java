/*
 * Backs up device snapshots (app list, call log, SMS) when the phone backup user feature is
 * active. doWork skips everything while a credential check is pending. Otherwise the feature
 * lookup decides whether the three controllers are created at all. Each controller that needs a
 * permission has its backup state reset, and backups run for the enabled ones. The worker waits
 * for all of them before it succeeds.
 */
package com.gallavio.android.work.snapshot;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.snapshotbackup.AppListBackupController;
import com.gallavio.android.controller.snapshotbackup.CallLogBackupController;
import com.gallavio.android.controller.snapshotbackup.SmsBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.CompletableSource;

import java.util.ArrayList;

public class SnapshotsBackupWorker extends Worker {

    private static final String TAG = "SnapshotsBackupWorker";

    public SnapshotsBackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void backupIfNeeded(SnapshotBackupController snapshotBackupController) {
        // Only resets state. The backup itself runs later in runBackup, and only for controllers
        // that pass the enabled filter.
        if (snapshotBackupController.isPermissionNeeded()) {
            snapshotBackupController.resetBackupState();
        }
    }

    private String startMessage() {
        return String.format("Received request to start work with tag '%s'", getTags());
    }

    private static String notLoggedInMessage() {
        return "User not logged in, do not execute this work";
    }

    private ObservableSource<SnapshotBackupController> backupForFeature(Feature feature) throws Throwable {
        // The feature value is ignored; any active feature yields the same three controllers.
        return createControllers();
    }

    private static CompletableSource runBackup(SnapshotBackupController ctrl) throws Throwable {
        // onErrorComplete turns a failed backup into a normal completion, so one controller's
        // error neither cancels the others nor fails the worker.
        return ctrl.performBackup().onErrorComplete();
    }

    private String completedMessage() {
        return String.format("Work with tag '%s' completed", getTags());
    }

    private static boolean isFeatureActive(Feature feature) throws Throwable {
        return feature.getStatus() == Feature.Status.ACTIVE;
    }

    public Observable<SnapshotBackupController> createControllers() {
        ArrayList<SnapshotBackupController> controllers = new ArrayList<>();
        controllers.add(new AppListBackupController(getApplicationContext()));
        controllers.add(new CallLogBackupController(getApplicationContext()));
        controllers.add(new SmsBackupController(getApplicationContext()));
        return Observable.fromIterable(controllers);
    }

    public Maybe<Feature> getPhoneBackupFeature() {
        // lastElement emits only when observeFeature completes, and gives the last active value.
        // If no value was active, the Maybe completes empty and no controller is created.
        return UserFeatureRepository.getInstance2().observeFeature(UserFeature.PHONEBACKUP)
                .filter(SnapshotsBackupWorker::isFeatureActive)
                .lastElement();
    }

    /*
     * Execute snapshots backup steps:
     *
     * - Get available user features
     * - Select the phone backup feature
     * - Create backup controllers
     * - Prepare backup for each controller that needs it
     * - Keep enabled controllers
     * - Execute backup for enabled controllers
     */
    @Override
    public @NonNull ListenableWorker.Result doWork() {
        Logger.info(TAG, this::startMessage);
        try {
            AppInitializer.fromContext(getApplicationContext());
            // A pending credential check is treated as not logged in and ends the work with
            // success rather than a retry or a failure.
            if (Controller.getInstance().getConfiguration().isCredCheckPending()) {
                Logger.info(TAG, SnapshotsBackupWorker::notLoggedInMessage);
                return ListenableWorker.Result.success();
            }

            // flatMapCompletable subscribes to the backups of all enabled controllers together.
            // blockingAwait holds the worker thread until every backup completes. An error from
            // the feature lookup is rethrown here, and the finally block still logs completion.
            getPhoneBackupFeature()
                .flatMapObservable(this::backupForFeature)
                .doOnNext(this::backupIfNeeded) //call the side effect
                .filter(SnapshotBackupController::isBackupEnabled)
                .flatMapCompletable(SnapshotsBackupWorker::runBackup)
                .blockingAwait();

            return ListenableWorker.Result.success();
        } finally {
            Logger.info(TAG, this::completedMessage);
        }
    }
}

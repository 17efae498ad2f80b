/*
 * Schedules and cancels contacts sync jobs in WorkManager, all run by ContactsSyncWorker and each
 * marked with its own tag: a periodic sync, a one-off sync, a reset sync and a sync triggered by
 * changes to the contacts content URI. scheduleSync is the main entry point. It runs canSchedule
 * first and then enqueues the periodic, content-trigger and optional one-off work in that order.
 * Below Android N the change trigger is an in-process Rx subscription kept in
 * contentUriDisposable. From N on it is a WorkManager content URI trigger. cancel() removes every
 * tagged request and disposes that subscription.
 */
package com.gallavio.contacts.work;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.bus.Bus;
import app.contacts.sync.ContactsSyncManager;

import com.gallavio.util.AppLogger;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ContactsSyncScheduler implements SyncScheduler {

    private static final String TAG = "ContactsSyncScheduler";
    private final Context context;
    /**
     * Non-null only while the pre-N contacts watcher is active. It is replaced on each pre-N
     * scheduleContentUriTrigger call and disposed and cleared by cancelAllSync.
     */
    private Disposable contentUriDisposable;

    private ContactsSyncScheduler(Context context) {
        this.context = context;
    }

    /**
     * The constructor is private, so instances come only from this factory.
     */
    @NonNull
    public static ContactsSyncScheduler create(Context context) {
        return new ContactsSyncScheduler(context);
    }

    /**
     * Checks login, then plugin enabled, then permission, and stops at the first failure after
     * logging the reason. Only the permission failure also cancels the scheduler held by
     * ContactsSyncManager before returning false.
     */
    private boolean canSchedule() {

        if (!isUserLoggedIn()) {
            AppLogger.debugWith(TAG, ContactsSyncScheduler::notLoggedInMessage);
            return false;
        }

        if (!isContactsPluginEnabled()) {
            AppLogger.debugWith(TAG, ContactsSyncScheduler::pluginDisabledMessage);
            return false;
        }

        if(!hasContactsPermission()) {
            AppLogger.debugWith(TAG, ContactsSyncScheduler::permissionDeniedMessage);
            ContactsSyncManager.getInstance().getScheduler().cancel();
            return false;
        }

        return true;
    }
    /**
     * Cancels by tag, not by unique name, so it also removes the content URI requests, which have
     * no unique name. It then disposes the pre-N watcher and posts CancelSyncMessage on Bus so
     * other parts of the app can react.
     */
    private void cancelAllSync() {
        AppLogger.info(TAG, ContactsSyncScheduler::cancelMessage);
        WorkManager.getInstance(context).cancelAllWorkByTag("PeriodicContactsSyncWork");
        WorkManager.getInstance(context).cancelAllWorkByTag("SingleContactsSyncWork");
        WorkManager.getInstance(context).cancelAllWorkByTag("ResetContactsSyncWork");
        WorkManager.getInstance(context).cancelAllWorkByTag("ContentUriContactsSyncWork");
        if (contentUriDisposable != null) {
            contentUriDisposable.dispose();
            contentUriDisposable = null;
        }
        Bus.post(new CancelSyncMessage());
    }

    private boolean isContactsPluginEnabled() {
        return ContactsSyncManager.getInstance().getSettings().isEnabled();
    }

    private boolean hasContactsPermission() {
        return ContactsSyncManager.getInstance().getAvailabilityChecker().isAvailable(context);
    }

    private UriSource createUriSource(Uri uri) {
        return new UriSource(context, uri);
    }

    private Observable<Uri> fetchUris(UriSource uriSource) {
        return uriSource.observe();
    }

    /**
     * The emitted URI is not used. Each change notification enqueues a single sync with
     * local-change checking on. Because that sync uses KEEP, a burst of changes collapses into the
     * sync that is already pending.
     */
    private void onContentUriTriggered(Uri uri) throws Throwable {
        enqueueSingleSync(true);
    }

    /**
     * The logged-in answer is taken from the settings' isFirstSync value.
     */
    private boolean isUserLoggedIn() {
        return ContactsSyncManager.getInstance().getSettings().isFirstSync();
    }

    @Override
    public void cancel() {
        cancelAllSync();
    }

    public void scheduleContentUriTrigger() {
        AppLogger.info(TAG, ContactsSyncScheduler::contentUriSyncMessage);
        // WorkManager content URI triggers need Android N. Older releases watch the contacts URI
        // in-process through UriSource, off the main thread on the computation scheduler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The previous watcher is disposed first so that repeated calls do not leave two
            // subscriptions both enqueueing syncs.
            if (contentUriDisposable != null) {
                contentUriDisposable.dispose();
            }
            contentUriDisposable = Observable.just(ContactsContract.Contacts.CONTENT_URI)
                    .observeOn(Schedulers.computation())
                    .map(this::createUriSource)
                    .flatMap(this::fetchUris)
                    .subscribe(this::onContentUriTriggered, RxUtils.logError);
            return;
        }
        // just() emits synchronously, so the trigger work is enqueued before this method returns.
        Observable.just(ContactsContract.Contacts.CONTENT_URI)
                .subscribe(this::scheduleContentUriWork, RxUtils.logError);
    }

    private static String notLoggedInMessage() {
        return "Can't schedule contacts sync, user is not logged in";
    }

    private static String pluginDisabledMessage() {
        return "Can't schedule contacts sync, contacts plugin is not enabled";
    }

    private static String permissionDeniedMessage() {
        return "Can't schedule contacts sync, contacts permission is not granted";
    }

    private static String cancelMessage() {
        return "Cancelling all contacts sync pending workers";
    }

    private static String contentUriSyncMessage() {
        return "Scheduling content uri contacts sync trigger";
    }

    private static String periodicSyncMessage() {
        return "Scheduling periodic contacts sync";
    }

    private static String singleSyncMessage() {
        return "Scheduling single contacts sync";
    }

    private static String resetSyncMessage() {
        return "Scheduling reset contacts sync";
    }

    /**
     * The repeat interval, in minutes, is the value returned by getSyncStatus().getState(), and
     * WorkManager enforces a 15-minute minimum. With KEEP, periodic work already queued under this
     * unique name stays as it is, keeping its old interval, and this request is dropped.
     */
    public void schedulePeriodicSync() {
        AppLogger.info(TAG, ContactsSyncScheduler::periodicSyncMessage);
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("ContactsSyncUniqueWorkNamePeriodic", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ContactsSyncWorker.class,
                        ContactsSyncManager.getInstance().getSyncStatus().getState(),
                        TimeUnit.MINUTES)
                .addTag("PeriodicContactsSyncWork")
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build());
    }

    public void scheduleSingleSync() {
        enqueueSingleSync(false);
    }

    /**
     * When any check fails, all pending sync work is cancelled, so a revoked permission or
     * disabled plugin also tears down earlier schedules.
     */
    @Override
    public void scheduleSync(boolean singleSync) {
        if (!canSchedule()) {
            cancel();
            return;
        }
        schedulePeriodicSync();
        scheduleContentUriTrigger();
        if (singleSync) {
            scheduleSingleSync();
        }
    }

    /**
     * KEEP under a unique name means that while a single sync is already enqueued or running, this
     * request is dropped, together with its checkLocalChanges flag. The request asks to run
     * expedited and falls back to normal work when the expedited quota is used up.
     */
    public void enqueueSingleSync(boolean checkLocalChanges) {
        AppLogger.info(TAG, ContactsSyncScheduler::singleSyncMessage);
        WorkManager.getInstance(context).enqueueUniqueWork("ContactsSyncUniqueWorkNameSingle", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                .addTag("SingleContactsSyncWork")
                .setInputData(new Data.Builder().putBoolean("CHECK_LOCAL_CHANGES_EXTRA", checkLocalChanges).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build());
    }

    /**
     * This work has no unique name, so earlier requests with the same tag are cancelled first to
     * keep only one. The trigger fires on changes to the URI or its descendants (true). It waits
     * until 5 seconds pass without a further update, but never more than 30 seconds after the
     * first change.
     */
    private void scheduleContentUriWork(Uri uri) {
        WorkManager.getInstance(context).cancelAllWorkByTag("ContentUriContactsSyncWork");
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                .setConstraints(new Constraints.Builder().addContentUriTrigger(uri, true).setRequiredNetworkType(NetworkType.CONNECTED).setTriggerContentUpdateDelay(5L, TimeUnit.SECONDS).setTriggerContentMaxDelay(30L, TimeUnit.SECONDS).build())
                .setInputData(new Data.Builder().putBoolean("CHECK_LOCAL_CHANGES_EXTRA", true).putBoolean("IS_CONTENT_URI_TRIGGER_EXTRA", true).build())
                .addTag("ContentUriContactsSyncWork").build());
    }

    /**
     * resetDirection reaches the worker as RESET_DIRECTION_EXTRA. With KEEP, a reset already
     * pending keeps its own direction and this call has no effect.
     */
    @Override
    public void resetSync(int resetDirection) {
        AppLogger.info(TAG, ContactsSyncScheduler::resetSyncMessage);
        WorkManager.getInstance(context).enqueueUniqueWork("ContactsSyncUniqueWorkNameReset", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                        .addTag("ResetContactsSyncWork")
                        .setInputData(new Data.Builder().putInt("RESET_DIRECTION_EXTRA", resetDirection).build())
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build());
    }
}

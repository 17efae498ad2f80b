/*
 * Turns a stream of UI events into a stream of results for snapshot backup and restore. getResults
 * splits the shared event stream by type and pairs each command with the latest ReadyEvent.
 * Commands that arrive while ready go to toggle, backup, restore or init handling, while commands
 * that arrive while not ready come out as IgnoredResult. Subclasses supply the backup and restore
 * controllers, which the constructor builds once, and may override the hooks that map results and
 * errors.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.Pair2;

import java.util.Optional;

import app.localization.MessageResolver;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;

import java.io.Serializable;

/**
 *
 * Handles backup/restore requests for the various UIs.
 *
 */
public abstract class SnapshotBackupFlow<T extends Serializable> {

    protected Context context;

    protected Observable<BackupMessage> events;

    protected MessageResolver strings;

    protected SnapshotBackupFlow(
            final Context context,
            final Observable<BackupMessage> events) {

        this.context = context;
        // share() lets the several ofType subscriptions in getResults use one upstream
        // subscription, instead of each subscribing to the source. Events sent before anything
        // subscribes are not replayed.
        this.events = events.share();
        this.strings = Controller.getInstance().getStorage();

        // Calls the abstract factories from the constructor. Subclass implementations therefore
        // run before the subclass's own field initializers and must not depend on them.
        backupController = createBackupController(context);
        restoreHandler = createRestoreController();

        // For each BackupEvent, emits a ProgressResult first, then the success result once
        // performBackup completes, or else the mapped error. Because errors become items, one
        // failed backup does not end the results stream. flatMap lets a second backup start before
        // the first finishes.
        backupFlow = upstream -> upstream.flatMap(event -> {
            return backupController
                    .performBackup()
                    .andThen(Observable.just(backupSuccessResult()))
                    .onErrorReturn(this::mapBackupError)
                    .startWithItem(new ProgressResult(strings.getString("sms_backup_loading_backup")));
        });

        // Restores the snapshot for the event's request id after emitting a ProgressResult. Any
        // error becomes the restore error result, which is built when the event arrives, not when
        // the error happens.
        restoreFlow = upstream -> upstream.flatMap(event -> {
            return restoreHandler
                    .restore(event.getRequestId())
                    .onErrorReturnItem(restoreErrorResult())
                    .startWithItem(new ProgressResult(strings.getString("sms_backup_loading_restore")));
        });
    }

    private SnapshotBackupController backupController;
    private SnapshotRestoreController restoreHandler;

    private ObservableTransformer<BackupEvent, BackupResult> backupFlow;

    private ObservableTransformer<RestoreEvent, BackupResult> restoreFlow;

    public void setAutoBackup(boolean enable) {
        backupController.setBackupEnabled(enable);
    }


    /**
     * Override to map the error thrown by performBackup to something suitable for
     * display.
     * @param e the error thrown by the backup
     * @return BackupResult with something showable as an error message. Defaults to
     *         {@link ErrorResult} with generic message.
     */
    protected BackupResult mapBackupError(Throwable e) {
        // A TwinBackupDetected, thrown directly or wrapped one level deep as the cause, is
        // reported as a message instead of an error. Deeper wrapping falls through to the generic
        // error.
        if (e instanceof SnapshotBackupController.TwinBackupDetected ||
                (e.getCause() instanceof SnapshotBackupController.TwinBackupDetected)) {
            return new MessageResult(strings.getString("snapshot_backup_already_done"));
        }
        return new ErrorResult(strings.getString("snapshot_backup_error"));
    }

    /**
     * Override to return appropriate error result
     * @return defaults to {@link ErrorResult} with generic message
     */
    protected BackupResult restoreErrorResult() {
        return new ErrorResult(strings.getString("snapshot_restore_error"));
    }

    /**
     * Override to return appropriate success result
     * @return defaults to generic message
     */
    protected BackupResult backupSuccessResult() {
        return new MessageResult(strings.getString("snapshot_backup_success"));
    }

    protected abstract SnapshotBackupController<T> createBackupController(Context c);

    protected abstract SnapshotRestoreController<T> createRestoreController();

    public Optional<SnapshotBackupInfo> getBackupInfo() {
        return backupController.observeLastInfo();
    }

    public Observable<BackupResult> getResults() {
        Observable<ReadyEvent> ready = events.ofType(ReadyEvent.class);
        Observable<ToggleEvent> toggles = events.ofType(ToggleEvent.class);
        Observable<RestoreEvent> restores = events.ofType(RestoreEvent.class);

        // combineLatest emits nothing until at least one command and one ReadyEvent have arrived,
        // and each new ReadyEvent re-pairs with the last command. Example: ReadyEvent(true) then
        // ToggleEvent(true) gives ToggleResult(true); a later ReadyEvent(false) sends that same
        // toggle out again as IgnoredResult.
        Observable<Pair2<BackupMessage, ReadyEvent>> latest =
                Observable.combineLatest(
                    Observable.merge(
                            events.ofType(InitEvent.class),
                            events.ofType(BackupEvent.class),
                            restores,
                            toggles),
                    ready,
                    Pair2::new);

        Observable<BackupMessage> enabledCommandEvents = latest
                .filter(c -> c.getRight().isReady())
                .map(Pair2::getLeft);
        Observable<BackupMessage> disabledCommandEvents = latest
                .filter(c -> !c.getRight().isReady())
                .map(Pair2::getLeft);

        // Each call builds a fresh chain. Every subscription to a getResults stream runs its own
        // backup or restore for each ready BackupEvent or RestoreEvent.
        return Observable.mergeArray(
                   enabledCommandEvents
                       .ofType(ToggleEvent.class)
                       .map(SnapshotBackupFlow::toToggleResult),
                   enabledCommandEvents
                       .ofType(BackupEvent.class)
                       .compose(backupFlow),
                   enabledCommandEvents
                       .ofType(RestoreEvent.class)
                       .compose(restoreFlow),
                   enabledCommandEvents
                       .ofType(InitEvent.class)
                       .map(e -> new InitResult()),
                   disabledCommandEvents
                       .map(SnapshotBackupFlow::toIgnoredResult)
               );
    }

    /**
     * Declared to throw Throwable to match the RxJava 3 Function interface that map takes.
     */
    private static ToggleResult toToggleResult(ToggleEvent e) throws Throwable {
        return new ToggleResult(e.isEnabled());
    }

    private static IgnoredResult toIgnoredResult(BackupMessage e) throws Throwable {
        return new IgnoredResult();
    }

    /**
     * Asks for a restore; requestId is handed to the restore controller.
     */
    public static class RestoreEvent extends BackupMessage {
        public RestoreEvent(long requestId) {
            this.requestId = requestId;
        }

        private long requestId;

        public long getRequestId() {
            return requestId;
        }
    }

    public static class InitEvent extends BackupMessage {};
    public static class BackupEvent extends BackupMessage {};

    public boolean isEnabled() {
        return backupController.isBackupEnabled();
    }

    /**
     * Gates commands in getResults: true lets them through, and false turns them into
     * IgnoredResult.
     */
    public static class ReadyEvent extends BackupMessage {
        private boolean ready;
        public ReadyEvent(boolean ready) {
            this.ready = ready;
        }

        public boolean isReady() {
            return ready;
        }
    }

    /**
     * Carries the requested auto-backup state, which getResults echoes back as a ToggleResult;
     * getResults itself does not call setAutoBackup.
     */
    public static class ToggleEvent extends BackupMessage {
        public ToggleEvent(boolean enabled) {
            this.enabled = enabled;
        }

        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Common base type that getResults splits with ofType.
     */
    public static class BackupMessage {}

    public static class ToggleResult extends BackupResult {

        public ToggleResult(boolean enabled) {
            this.enabled = enabled;
        }

        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

    }

    /**
     * Emitted first by the backup and restore flows, holding the loading text to show while the
     * work runs.
     */
    public static class ProgressResult extends BackupResult {
        public ProgressResult(String message) {
            this.message = message;
        }

        private String message;

        public String getMessage() { return message; }
    }

    public static class BackupResultWithInfo extends BackupResult {
        public BackupResultWithInfo(String message, DownloadProgress info) {
            this.message = message;
            this.info = info;
        }

        private String message;
        private DownloadProgress info;


        public String getMessage() {
            return message;
        }

        public DownloadProgress getInfo() {
            return info;
        }
    }

    /**
     * As a MessageResult subtype, it also matches any check for MessageResult.
     */
    public static class InfoResult extends MessageResult {

        public InfoResult(String info) {
            super(info);
        }
    }

    public static class InitResult extends BackupResult {}

    public static class IgnoredResult extends BackupResult {}

    /**
     * Base type of every result that getResults emits.
     */
    public static class BackupResult {}

    public static class ErrorResult extends BackupResult {
        public ErrorResult(String message) {
            this.message = message;
        }

        private String message;

        public String getMessage() { return message; }
    }

    public static class MessageResult extends BackupResult {
        public MessageResult(String message) {
            this.message = message;
        }

        private String message;
        public String getMessage() { return message; }
    }
}

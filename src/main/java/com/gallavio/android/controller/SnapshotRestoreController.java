/*
 * Restores data from a snapshot item held in the sync source with ID 256. restore first makes sure
 * the item is local, starting a forced download when it has no local path. It then reads the
 * item's gzip-compressed text and turns it into a key with keyFunction. That key goes to
 * restoreFunction, whose BackupResult stream is returned. On Android Q and later the text is read
 * from the item's stored content URI when one exists, otherwise from its file path. The whole
 * chain subscribes on the IO scheduler, and errors pass through a logging transformer.
 */
package com.gallavio.android.controller;

import android.net.Uri;
import android.os.Build;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;
import com.gallavio.util.RxLogs;
import com.gallavio.util.StringUtil;

import com.gallavio.android.controller.SnapshotBackupFlow.BackupResult;
import app.download.PendingDownload;
import app.download.PendingDownloadFactory;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import app.transfer.view.DownloadItemFactory;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import io.reactivex.rxjava3.functions.Function;

public class SnapshotRestoreController<T> {
    private static final String logTag = "SnapshotRestoreController";
    private final Function<String, T> keyFunction;
    private final Function<T, Observable<BackupResult>>
            restoreFunction;
    protected SyncSource snapshotCache;

    public SnapshotRestoreController(Function<String, T> keyFunction,
                                     Function<T, Observable<BackupResult>> restoreFunction) {

        // The source is looked up once, at construction, and every restore uses it.
        snapshotCache = Controller.getInstance().getTaskQueue()
                .getSourceById(256);
        this.keyFunction = keyFunction;
        this.restoreFunction = restoreFunction;
    }

    protected Observable<BackupResult> restore(long itemKey) {
        // The download step must complete before the text is read, which is why the read is
        // chained with andThen; an error from that step skips reading and the restore function.
        return restoreCompletable(itemKey)
                .doOnSubscribe(this::logStart)
                .andThen(Single.fromCallable(() -> readSnapshotText(itemKey)))
                .map(keyFunction)
                .flatMapObservable(restoreFunction)
                .compose(RxLogs.logErrorTextTransformer(logTag,
                        "Error in snapshot restore"))
                .subscribeOn(Schedulers.io());
    }

    private String readSnapshotText(long itemKey) throws Exception {
        return readSnapshotBody(itemKey);
    }

    private Completable restoreCompletable(long itemKey) {
        return Completable.create(emitter -> restoreSnapshot(itemKey, emitter));
    }

    private void restoreSnapshot(long itemKey, CompletableEmitter emitter) {

        try {
            Table cacheTable = snapshotCache.getTable();
            Record item = MediaMetadataUtils.findItemByKey(itemKey, cacheTable);
            // An item already stored locally needs no download, so the step completes at once.
            if (MediaMetadataUtils.hasLocalPath(item)) {
                emitter.onComplete();
            } else {
                // The item is queued as a forced download for the snapshot source and executed
                // directly. The step completes whether or not a task was created.
                PendingDownload pending = PendingDownloadFactory.createForced(item,
                        snapshotCache.getId(), true, null);
                app.download.PendingDownloadTask downloadTask = new
                        DownloadItemFactory(Controller.getInstance())
                        .createStep(pending);
                if (downloadTask != null) {
                    downloadTask.execute();
                }
                emitter.onComplete();
            }

        } catch (Exception e) {
            // Any failure, including a missing table or item, ends the restore chain with this
            // error.
            emitter.onError(e);
        }
    }

    private String readSnapshotBody(long itemKey) throws IOException {
        Table cacheTable = snapshotCache.getTable();
        Record item = MediaMetadataUtils.findItemByKey(itemKey, cacheTable);
        // From Q onward a stored content URI is preferred over the file path; below Q the path is
        // always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int columnIndex = item.getColumnIndex("item_uri");
            String uriString = item.getString(columnIndex);
            if (StringUtil.isNotBlank(uriString)) {
                return readUriText(Uri.parse(uriString));
            } else {
                String itemPath = MediaMetadataUtils.getItemPath(item);
                return readFileText(new File(itemPath));
            }
        } else {
            String itemPath = MediaMetadataUtils.getItemPath(item);
            return readFileText(new File(itemPath));
        }
    }

    private String readFileText(File restoreFile) throws IOException {
        return readGzipText(new FileInputStream(restoreFile));
    }

    private String readUriText(Uri restoreUri) throws IOException {
        return readGzipText(Controller.getInstance().getAppSettings()
                .openInputStream2(restoreUri));
    }

    private String readGzipText(InputStream inputStream)
            throws IOException {

        GZIPInputStream gzipInputStream;
        try {
            gzipInputStream = new GZIPInputStream(inputStream);
        } catch (IOException | RuntimeException e) {
            // An invalid gzip header makes the constructor throw before any reader owns the
            // stream, so it is closed here; after this point the try-with-resources closes the
            // whole stream chain.
            inputStream.close();
            throw e;
        }
        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                gzipInputStream);
        InputStreamReader reader = new
                InputStreamReader(bufferedInputStream);
        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, including the last, gets a trailing newline, and CRLF endings come
                // out as "\n"; for example "a\r\nb" becomes "a\nb\n".
                stringBuilder.append(line).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    private static String startMessage() {
        return "Starting snapshot restore process.";
    }

    /**
     * Called on subscription to the restore chain, so the start message is logged once for each
     * subscriber.
     */
    private void logStart(Disposable d) {
        Logger.debug(logTag, () -> SnapshotRestoreController.startMessage());
    }
}

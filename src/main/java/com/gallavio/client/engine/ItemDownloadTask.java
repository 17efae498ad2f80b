/*
 * Downloads one remote item into a temporary ".part" file, moves it to its final path under the
 * base directory, and records the new location in the item's metadata row. download() is the entry
 * point: it resets errorCode, fills in a blank remote URL, calls doDownload(), and retries once
 * with refreshed metadata when the first attempt leaves errorCode at 1007. doDownload() checks for
 * cancellation at several points and checks storage for media sync sources. It resumes a partial
 * temp file when one exists, checks the resulting size, and hands off to finalizeDownload(), which
 * calls moveToFinal() and then updateMetadata(). cancel() and doDownload() share the downloader
 * field under lock, so a cancel from another thread can stop a running transfer. Outcomes are
 * posted on the Bus as DownloadTaskMessage objects, and errorCode -1 means success.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.MediaSyncSource;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.Downloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.util.FileConnection;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.dialog.FileNameParser;
import app.dialog.PlatformLocator;

import app.bus.Bus;

import app.mediametadata.MediaMetadataUtils;

/**
 * Subclasses decide whether a storage limit stops the download and build the messages posted on
 * the Bus; the task also receives its own Downloader's callbacks.
 */
public abstract class ItemDownloadTask extends ItemTask implements Downloader.DownloadListener {

    private final String TAG_LOG = "ItemDownloadTask";

    /**
     * -1 means success, because isFailed() compares against it. download() presets 1000, and each
     * failure path overwrites it with a more specific value.
     */
    protected int errorCode;

    protected String baseDirectory;

    protected String finalPath;
    /**
     * Built from the temp directory, the file name, the item id and ".part__", so two items with
     * the same file name never share a partial file.
     */
    protected String tempPath;

    private final String fileName;

    protected String remoteUrl;

    private Downloader downloader;

    /**
     * Consulted only when checkStorageSpace throws. Returning false lets the transfer go on, with
     * errorCode left at 1008 unless a later step changes it.
     */
    protected abstract boolean shouldStopOnStorageLimit();

    protected abstract DownloadTaskMessage createMessage(int type);

    public ItemDownloadTask (String remoteUrl, String fileName, Long itemId,
                             String baseDirectory, String tempDirectory, Table metadataTable) {

        super(itemId, metadataTable);
        this.remoteUrl = remoteUrl;

        this.baseDirectory = baseDirectory;

        this.fileName = fileName;

        this.finalPath = buildFinalPath(fileName, baseDirectory);
        // The temp directory must be non-null, because buildTempPath calls endsWith on it without
        // a null check.
        this.tempPath = buildTempPath(fileName, tempDirectory);
    }

    public void reportFailure() {

        // A failure message carries errorCode as its status; the success message below sets no
        // status.
        DownloadTaskMessage msg = createMessage(3);
        msg.setId(itemId);
        msg.setFullName(finalPath);
        msg.setStatus(errorCode);
        msg.setItemFile(listener);

        Bus.post(msg);
    }

    public void reportSuccess () {

        DownloadTaskMessage msg = createMessage(1);
        msg.setId(itemId);
        msg.setFullName(finalPath);
        msg.setItemFile(listener);

        Bus.post(msg);
    }

    /**
     * Return true if the remote url has been refreshed
     */
    protected boolean refreshRemoteUrl() {
        // Only a listener that implements MetadataRefresher can supply fresh metadata. prepareItem
        // receives the item's current row, and its item_remote_url replaces remoteUrl. True is
        // returned even if the new URL is unchanged or blank.
        if (listener instanceof MetadataRefresher) {
            Record newMetadata = ((MetadataRefresher)listener).prepareItem(
                    MediaMetadataUtils.findItemByKey(itemId, table)
            );
            remoteUrl = newMetadata.getString(table.getColumnIndex("item_remote_url"));
            return true;
        }

        return false;
    }

    /**
     * Runs the download; true when it succeeded.
     */
    @Override
    public boolean execute2() {
        // download() catches its own exceptions, so success can only be judged from errorCode
        // afterwards.
        download();
        return !isFailed();
    }

    protected void refreshRemoteUrlIfEmpty() {
        if (StringUtil.isBlank(remoteUrl)) {
            refreshRemoteUrl();
        }
    }

    public void download () {

        // Preset so that an attempt that fails without choosing a specific code still counts as
        // failed.
        errorCode = 1000;

        // Refresh the remote URL when it is blank
        refreshRemoteUrlIfEmpty();

        try {
            // doDownload returns false on cancellation, on a storage stop, on truncation and on
            // finalize failure, and each of these paths has already set its own code.
            if (doDownload()) {
                errorCode = -1;
            }

        } catch (Exception e) {
            Logger.errorWithCause (TAG_LOG, () -> describeFailure(), e);

            // Only 1007 triggers a retry; it comes from the missing marker, a 403 or a 400. There
            // is one retry at most, and if the retry throws, errorCode keeps whatever the second
            // attempt set.
            if (errorCode == 1007) {
                try {
                    // Without a refresher listener no retry is attempted, and errorCode stays
                    // 1007.
                    if (refreshRemoteUrl()) {
                        Logger.debugWith(TAG_LOG, () -> retryMessage());
                        if (doDownload()) {
                            errorCode = -1;
                        }
                    }
                } catch (Throwable t) {
                    Logger.errorWithCause (TAG_LOG, () -> retryFailedMessage(), t);
                }
            }
        }
    }

    private String describeFailure() {
        return "Cannot download item with error code " + errorCode;
    }

    private static String retryMessage() {
        return "Retrying download with refreshed metadata";
    }

    private static String retryFailedMessage() {
        return "Cannot retry to download item";
    }

    protected boolean updateMetadata(Record metadata, String path, String itemUriRemote) {
        try {
            table.open();

            // A new record for the same key collects the columns to change; updateRecord writes it
            // back at the end.
            Record newRecord = table.newRecordForKey(itemId);

            // Read only when the field exists. A non-null owner is one of the three conditions
            // that cause the local path to be stored.
            String updateOwner = metadata.hasField("owner")? metadata.getString(metadata.getFieldIndex("owner")) : null;

            // finalizeDownload always passes null here, so path and folder are written only for
            // items that pass the origin checks or have an owner. Other items get only the dirty
            // flag and possibly the mime field.
            if (itemUriRemote == null) {

                if ( MediaMetadataUtils.isOriginEqual("omh", metadata) ||
                        MediaMetadataUtils.isDropboxOrigin(metadata) ||
                        (updateOwner != null)
                ) {
                    newRecord.setString( table.getColumnIndex("item_path"), "file://" + path );

                    File f = new File(path);
                    // The folder name is the last directory of the path, e.g.
                    // "/sdcard/Pictures/a.jpg" gives "Pictures".
                    String parent = f.getParentFile().getName();

                    newRecord.setString( table.getColumnIndex("native_folder_name"), parent);
                }

            }

            if (itemUriRemote != null) {

                newRecord.setString(table.getColumnIndex("item_uri"), itemUriRemote);
                newRecord.setString(table.getColumnIndex("item_path"), "file://" + path );

                File f = new File(path);
                String parent = f.getParentFile().getName();

                newRecord.setString( table.getColumnIndex("native_folder_name"), parent);
            }

            // Cleared on every path, whether or not any location columns were written.
            newRecord.setLong(table.getColumnIndex("item_remote_dirty"), 0);

            final String mime = metadata.getString(metadata.getFieldIndex("mime"));

            // A blank mime field is filled with the final file's name without its extension, e.g.
            // ".../holiday.jpg" gives "holiday".
            if (StringUtil.isBlank(mime)) {
               final FileNameParser fileNameParser = PlatformLocator.getNameParser();

               String description = fileNameParser.stripExtension(fileNameParser.getNameFromUrl(finalPath));
               newRecord.setString(newRecord.getFieldIndex("mime"), description);
            }

            table.updateRecord(newRecord);

        } catch (Exception e) {
            // Any exception, including one from opening the table, returns false; finalizeDownload
            // then fails and doDownload sets 1009.
            Logger.errorWithCause(TAG_LOG, () -> metadataUpdateFailedMessage(), e);

            return false;
        }

        return true;
    }

    public void cancel() {

        if (!cancelled) {
            // The flag is set before taking the lock, so doDownload's later cancelled checks stop
            // the task even when no downloader exists yet.
            cancelled = true;

            // The same lock guards the downloader assignment in doDownload, so this block sees
            // either no downloader or the assigned one.
            synchronized (lock) {
                Logger.debugWith(TAG_LOG, () -> cancellingMessage());
                if (downloader != null) {
                    downloader.cancel();
                }
            }
        }
    }

    /**
     * A subclass can provide a custom downloader
     */
    protected Downloader createDownloader() {
        return new Downloader();
    }

    protected boolean doDownload() throws Exception {

        if (cancelled) {
            Logger.info(TAG_LOG, () -> cancelledAtStartMessage());
            errorCode = 1004;
            return false;
        }

        // The marker is handled like a forbidden response: errorCode 1007 lets download() refresh
        // the URL and retry. This throw happens before the try below, so the code-mapping catch
        // does not touch it.
        if ("___MISSING___".equals(remoteUrl)) {
            Logger.debugWith(TAG_LOG, () -> missingMarkerMessage());
            errorCode = 1007;
            throw new DownloadException("Remote URL must be restored after local removal", 0, 403);
        }

        Logger.info(TAG_LOG, () -> startDownloadMessage());

        OutputStream downloadStream = null;
        FileConnection tempFile = null;

        try {
            // A missing base directory is created. The resulting DownloadException is thrown
            // outside the mapping try, so errorCode stays at the 1000 set just before it.
            FileConnection baseDirFc = new FileConnection(baseDirectory);
            if (!baseDirFc.exists()) {
                baseDirFc.mkdirs();
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> baseDirectoryFailureMessage(), e);
            errorCode = 1000;
            throw new DownloadException("Failed to create base directory", 0, 0);
        }
        try {
            Record metadata = MediaMetadataUtils.findItemByKey(itemId, table);

            // A SyncException is not caught by the DownloadException handler below, so errorCode
            // keeps download()'s preset of 1000.
            if (metadata == null) {
                Logger.errorWith(TAG_LOG, () -> metadataMissingMessage());
                throw new SyncException(SyncException.ErrorCode.CLIENT_ERROR, "Cannot download remote item (metadata access failure)");
            }

            long expectedFileSize;

            if (listener instanceof MediaSyncSource) {

                Logger.debugWith(TAG_LOG, () -> mediaSourceMessage());
                // The storage is checked only for media sync sources
                MediaSyncSource msync = (MediaSyncSource) listener;
                // Taken from the "size" field. For other listeners it is -1, which never matches
                // an existing file's length, so the transfer always runs.
                expectedFileSize = metadata.getLong(metadata.getFieldIndex("size"));
                if (Logger.isLoggable(2)) {
                    Logger.debug(TAG_LOG, "Expected (or assumed) file size: " + expectedFileSize);
                }
                try {
                    msync.checkStorageSpace(expectedFileSize, baseDirectory);
                } catch (StorageLimitException sle) {
                    errorCode = 1008;
                    if (shouldStopOnStorageLimit()) {
                        Logger.debugWith(TAG_LOG, () -> storageLimitStopMessage());
                        return false;
                    }
                    Logger.debugWith(TAG_LOG, () -> storageLimitContinueMessage());
                }
            } else {
                Logger.debugWith(TAG_LOG, () -> notMediaSourceMessage());
                expectedFileSize = -1;
            }

            tempFile = new FileConnection(tempPath);
            long tempFileSize = 0;
            // A temp file left by an earlier attempt supplies the offset for resuming.
            if (tempFile.exists()) {
                tempFileSize = tempFile.fileSize();
            }

            if (cancelled) {
                Logger.info(TAG_LOG, () -> cancelledBeforeOpenMessage());
                errorCode = 1004;
                return false;
            }

            // Assigned under lock so that cancel() can reach this downloader once it exists.
            synchronized (lock) {
                downloader = createDownloader();
            }

            downloader.setListener(this);

            try {
                downloadStream = tempFile.openOutputStream(true);
            } catch (IOException e) {
                Logger.errorWithCause(TAG_LOG, () -> openStreamFailedMessage(), e);
                // Code 2 is mapped back to errorCode 1000 by the catch below.
                throw new DownloadException("Unable to open stream on device", 0, 2);
            }

            // Equal sizes skip the transfer, e.g. expected 2048 bytes with a 2048-byte temp file.
            // Otherwise an empty temp file gets a full download, and e.g. 1500 bytes on disk
            // resume at offset 1500.
            if (tempFileSize == expectedFileSize) {
                Logger.info(TAG_LOG, () -> alreadyDownloadedMessage());
            } else {
                if (tempFileSize == 0) {
                    downloader.download(remoteUrl, downloadStream);
                } else {
                    try {
                        downloader.resume(remoteUrl, downloadStream, tempFileSize);
                    } catch (ResumeException re) {
                        // The stream is closed so the temp file can be reopened or the exception
                        // can leave without a dangling stream.
                        try {
                            downloadStream.close();
                        } catch (IOException ioe) {
                            // ignore
                        }

                        // A forbidden resume becomes a 403 DownloadException, which maps to 1007
                        // so download() can refresh the URL and retry.
                        if (re.getHttpError() == 403) {
                            throw new DownloadException("Cannot resume download because url is forbidden", tempFileSize, 403);
                        }

                        // Any other resume failure discards the partial content by opening a new
                        // stream, then starts a full download.
                        downloadStream = tempFile.openNewOutputStream();
                        downloader.download(remoteUrl, downloadStream);
                    }
                }
            }

            // Closed before the size check and the move. The finally block closes it again and
            // ignores errors.
            tempFile.close();

            if (cancelled) {
                Logger.info(TAG_LOG, () -> cancelledAfterCheckMessage());
                errorCode = 1004;
                return false;
            }

            // Only a shorter file fails this check; a file larger than the recorded size passes.
            // The metadata size is read here even for non-media listeners.
            if (isFileTruncated(metadata)) {
                return false;
            }

            if (!finalizeDownload(metadata, tempPath)) {
                Logger.errorWith(TAG_LOG, () -> tempFileFailureMessage());
                errorCode = 1009;

                // After a failed move or metadata update, the item's stored paths are cleared
                // through MediaMetadataUtils.
                MediaMetadataUtils.clearItemPaths(metadata, table);
                return false;
            }
            tempFile = new FileConnection(finalPath);

            onCompleted();

            return true;
        } catch (DownloadException de) {
            Logger.errorWithCause(TAG_LOG, () -> downloadFailedMessage(), de);

            // Maps transfer codes to task codes: 403 and 400 give 1007 (retried by download()), 2
            // gives 1000, 1 gives 1004, 404 gives 1006, and anything else gives 1001. The
            // exception is rethrown so download() still logs it.
            if(de.getCode() == 403) {
                errorCode = 1007;
            } else if(de.getCode() == 400) {
                errorCode = 1007;
            } else if(de.getCode() == 2) {
                errorCode = 1000;
            } else if(de.getCode() == 1) {
                errorCode = 1004;
            } else if(de.getCode() == 404) {
                errorCode = 1006;
            } else {
                errorCode = 1001;
            }
            throw de;
        } finally {
            // Runs on every exit, including early returns, and ignores close errors so the
            // original outcome is kept.
            if (downloadStream != null) {
                try {
                    downloadStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (tempFile != null) {
                try {
                    tempFile.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    private static String cancellingMessage() {
        return "Cancelling current download task";
    }

    private static String storageLimitStopMessage() {
        return "Download has to be stopped because of local storage limit";
    }

    private static String storageLimitContinueMessage() {
        return "Download attempt continues notwithstanding local storage limit";
    }

    private static String notMediaSourceMessage() {
        return "This is not a gallavio media sync source";
    }

    private static String cancelledBeforeOpenMessage() {
        return "Download got cancelled";
    }

    private static String openStreamFailedMessage() {
        return "Unable to open stream on device";
    }

    private static String alreadyDownloadedMessage() {
        return "File content already downloaded";
    }

    private static String cancelledAfterCheckMessage() {
        return "Download got cancelled";
    }

    private String tempFileFailureMessage() {
        return "Failed handle temp file: " + tempPath;
    }

    private static String downloadFailedMessage() {
        return "Download failed";
    }

    private static String cancelledAtStartMessage() {
        return "Download got cancelled";
    }

    private static String missingMarkerMessage() {
        return "Special marker \"___MISSING___\" was found";
    }

    private String startDownloadMessage() {
        return "Start downloading component for id " + itemId;
    }

    private String baseDirectoryFailureMessage() {
        return "Problem in checking or creating base directory " + baseDirectory;
    }

    private String metadataMissingMessage() {
        return "Cannot open metadata table, item not found " + itemId;
    }

    private static String mediaSourceMessage() {
        return "This is a Gallavio media sync source";
    }

    protected void onCompleted() {
        Logger.traceWith(TAG_LOG, () -> completedMessage());
    }

    private static String completedMessage() {
        return "downloadCompleted";
    }

    private String buildFinalPath(String fileName, String directoryPath) {
        StringBuilder sb = new StringBuilder(directoryPath);
        Logger.traceWith(TAG_LOG, () -> fullNameLookupMessage(fileName, directoryPath));

        final String sep = String.valueOf(FileConnection.getFileSeparator());

        // A separator is added only when missing: "/data/media" and "a.jpg" give
        // "/data/media/a.jpg", and "/data/media/" gains nothing extra.
        if (directoryPath != null && !directoryPath.endsWith(sep)) {
            sb.append(sep);
        }
        sb.append(fileName);

        return sb.toString();
    }

    private static String fullNameLookupMessage(String fileName, String directoryPath) {
        return "get file full name from " + fileName + " directory: " + directoryPath;
    }

    private String buildTempPath(String fileName, String directoryPath) {
        StringBuilder sb = new StringBuilder(directoryPath);

        final String sep = String.valueOf(FileConnection.getFileSeparator());
        // Example: "/tmp", "a.jpg" and item 42 give "/tmp/a.jpg.42.part__".
        if (!directoryPath.endsWith(sep)) {
            sb.append(sep);
        }
        sb.append(fileName);

        sb.append(".");
        sb.append(itemId);

        sb.append(".part");
        sb.append("__");

        return sb.toString();
    }

    protected boolean finalizeDownload(Record metadata, String tempfullName) throws IOException {
        // Moves the file first, then writes metadata with a null remote URI; either step failing
        // returns false.
        if (!moveToFinal(tempfullName)) {
            Logger.errorWith(TAG_LOG, () -> renameFailedMessage(tempfullName));
            return false;
        }

        return updateMetadata(metadata, finalPath, null);
    }

    private String renameFailedMessage(String tempfullName) {
        return "Failed rename file: " + tempfullName + " to final" + finalPath;
    }

    protected boolean isFileTruncated(Record metadata) {
        // File.length() returns 0 for a missing file, so a missing temp file counts as truncated
        // whenever the expected size is above zero.
        long tempFileSize = new File(tempPath).length();
        long expectedFileSize = metadata.getLong(metadata.getFieldIndex("size"));

        if (tempFileSize < expectedFileSize) {
            Logger.errorWith(TAG_LOG, () -> wrongSizeMessage(tempFileSize, expectedFileSize) );
            errorCode = 1000;
            return true;
        }

        return false;

    }

    private static String wrongSizeMessage(long tempFileSize, long expectedFileSize) {
        return "Downloaded failed. File size is wrong: tempFileSize=" + tempFileSize + " expectedFileSize=" + expectedFileSize;
    }

    boolean moveToFinal(String tempFullName) throws IOException {

        Logger.debugWith(TAG_LOG, () -> renameCheckMessage(tempFullName));

        boolean ok;

        // Across storages a rename is not attempted and the file is copied. On the same storage a
        // rename is tried first, and the copy is used only if the rename throws.
        if (!PlatformLocator.getPreferenceStoreService().isOnSameStorage(tempFullName, finalPath)) {
            ok = copyFile(tempFullName, finalPath);
        } else {
            FileConnection f = new FileConnection(tempFullName);

            // A missing source returns false at once, without trying a copy.
            if (!f.exists()) {
                Logger.errorWith(TAG_LOG, () -> missingRenameMessage());
                return false;
            }

            FileConnection t = new FileConnection(finalPath);
            if (t.exists()) {
                // An existing target is only logged; whether the rename replaces it depends on
                // FileConnection.
                Logger.info(TAG_LOG, () -> targetExistsMessage());
            }

            try {
                f.rename(finalPath);
                ok = true;
            } catch (IOException e) {
                Logger.info (TAG_LOG, () -> renameViaCopyMessage());
                ok = copyFile(tempFullName, finalPath);
            }
        }

        return ok;
    }

    private String renameCheckMessage(String tempFullName) {
        return "Renaming " + tempFullName + " to " + finalPath + " check if them belong to the same storage: " + PlatformLocator.getPreferenceStoreService().isOnSameStorage(tempFullName, finalPath);
    }

    private static String missingRenameMessage() {
        return "Cannot rename missing file";
    }

    private String targetExistsMessage() {
        return "Rename may fail as target file already exists " + finalPath;
    }

    private static String renameViaCopyMessage() {
        return "failed rename, we try to rename trough a copy";
    }

    /**
     * Moves a file by copying it to a hidden file next to the destination,
     * renaming that file to the destination and deleting the source.
     *
     * @param src the file to move
     * @param dest the destination path
     * @return true if success, false otherwise.
     */
    private boolean copyFile(String src, String dest) {
        // The data is written to a hidden sibling of dest, so dest appears only once the copy is
        // complete. The source is deleted last, so any earlier exception leaves it in place and
        // returns false.
        boolean ret = true;

        byte[] buffer = new byte[1024];
        int read;
        try {
            Logger.debugWith(TAG_LOG, () -> copyingMessage(src, dest) );

            String hiddenDest = buildHiddenName(dest);
            FileConnection sourceFile = new FileConnection(src);
            FileConnection hiddenFile = new FileConnection(hiddenDest);

            try (InputStream inputStream = sourceFile.openInputStream()) {
                try (OutputStream outputStream = hiddenFile.openNewOutputStream()) {

                    // Reading stops when read returns 0 or -1.
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                }
            }

            hiddenFile.rename(dest);
            sourceFile.delete();
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> copyFailedMessage(), e);
            ret = false;
        }

        return ret;
    }

    private static String copyingMessage(String src, String dest) {
        return "Copying " + src + " to " + dest;
    }

    private static String copyFailedMessage() {
        return "Failed to rename file through copy";
    }

    /**
     * Build a hidden file name.
     *
     * @param fileName the original name.
     * @return  the hidden file name.
     */
    private String buildHiddenName(String fileName) {

        // Example: "/a/b/c.jpg" gives "/a/b/.c.jpg". A name without a separator makes substring
        // throw, which copyFile's catch turns into false.
        int i = fileName.lastIndexOf(FileConnection.getFileSeparator());

        StringBuilder hiddenName = new StringBuilder();
        hiddenName.append(fileName.substring(0, i));

        hiddenName.append(FileConnection.getFileSeparator()).append(".");
        hiddenName.append(fileName.substring(i + 1, fileName.length()));

        return hiddenName.toString();
    }

    /**
     * Progress callbacks are ignored.
     */
    @Override
    public void onProgress (long n) {

    }

    @Override
    public boolean isFinished() {
        // Reports cancellation only; a completed download does not make this true.
        return cancelled;
    }

    public boolean isFailed() {
        // Any value other than -1 counts as failure, including the 1000 preset before an attempt
        // finishes.
        return errorCode != -1;
    }

    private static String metadataUpdateFailedMessage() {
        return "Cannot update metadata table, this item has failed and cannot be resumed";
    }

}

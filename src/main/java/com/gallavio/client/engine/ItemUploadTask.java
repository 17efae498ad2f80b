/*
 * Runs the upload of one stored item. run reads the item's record from the table, builds an Item
 * from its columns, gives it a guid when it has none, opens its content from a file path or a
 * content uri, and streams it through the uploader from the offset the uploader reports. The hooks
 * onBegin, setProgressBase and reportProgress receive the progress and do nothing here. On success
 * the record's status is saved and pictures are handed to tagging and face detection; on any
 * throwable the run is marked failed with a numeric code. cancel works while run is streaming.
 */
package com.gallavio.client.engine;

import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemValidationTask;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.media.model.AccountQuota;
import com.gallavio.media.model.Item;
import com.gallavio.sapi.SAPIException;
import com.gallavio.upload.model.ICancelableUpload;
import com.gallavio.upload.model.UploadResult;
import com.gallavio.upload.sapi.MediaUploader;
import com.gallavio.upload.sapi.UploadClient;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Storage;
import com.gallavio.util.StringUtil;

import app.bus.Bus;
import app.media.MediaApi;
import app.mediametadata.MediaMetadataUtils;
import app.syvebex.SyveBexApi;
import app.syvebex.SyveBexItem;
import app.sync.model.SyncSource;

import facedetection.FaceDetectionRequester;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Uploads the content of one item: its metadata is saved first when it has no guid yet, then
 * the binary goes up from where the server's copy ends. resultCode holds the server's error code
 * of a failed upload (0 when it went through); upload_content_status takes the server's status (2: uploaded).
 */
public class ItemUploadTask extends ItemTask {

    private static final String TAG_LOG = "ItemUploadTask";

    /**
     * Reset to 0 at the start of each run and set by errorCode when run fails; post copies it into
     * every UploadTaskMessage as its status.
     */
    protected int resultCode;

    private final MediaUploader mediaUploader;
    protected final MediaApi mediaApi;
    protected final SyveBexApi taggingApi;
    protected final FaceDetectionRequester faceDetectionRequester;
    protected final Storage fileManager;
    protected final Controller controller;

    /**
     * Set only while content is being streamed and cleared in a finally block; volatile because
     * cancel reads it without locking, possibly from another thread than the one in run.
     */
    private volatile ICancelableUpload currentUpload;
    /**
     * The outcome of the last run, read through execute2; it is also true when the record was gone
     * or the task was cancelled before the upload began.
     */
    private boolean failed;
    /**
     * checkQuota recomputes it, but run only ever sets it (on server code 1002) and never clears
     * it.
     */
    private boolean quotaExceeded;

    public ItemUploadTask(Long itemId, Table table, MediaUploader mediaUploader, MediaApi mediaApi,
                          SyveBexApi taggingApi, FaceDetectionRequester faceDetectionRequester,
                          Storage fileManager, Controller controller) {
        super(itemId, table);
        this.mediaUploader = mediaUploader;
        this.mediaApi = mediaApi;
        this.taggingApi = taggingApi;
        this.faceDetectionRequester = faceDetectionRequester;
        this.fileManager = fileManager;
        this.controller = controller;
    }

    /**
     * The source becomes the listener kept by ItemTask, which post then attaches to each message
     * as its item file.
     */
    public void setSource(SyncSource source) {
        setListener(source);
    }

    /**
     * Looked up afresh by itemId on each call, so it is null once the row is removed.
     */
    public Record getCurrentItemRecord() {
        return MediaMetadataUtils.findItemByKey(itemId, table);
    }

    public Table getTableName() {
        return table;
    }

    public boolean isQuotaExceeded() {
        return quotaExceeded;
    }

    /**
     * True when the item fits in the account's space; an unknown or unlimited quota lets it go.
     */
    protected boolean checkQuota(long size) {
        AccountQuota quota = controller.getScreenHandler().getLocalQuota();
        Long total = quota.getQuota();
        // A total of 1000 with 900 used and a size of 150 gives 1050 > 1000, so the item is
        // refused; a null or negative total never refuses it.
        quotaExceeded = !quota.isUnlimited() && total != null && total >= 0 && quota.getUsed() + size > total;
        return !quotaExceeded;
    }

    protected void sendStartMessage() {
        post(0);
    }

    protected void notifyTaskDone() {
        post(3);
    }

    /**
     * The size goes into the message only when the record still exists and has one, so a removed
     * item is still reported, just without a size.
     */
    private void post(int type) {
        UploadTaskMessage msg = new UploadTaskMessage(type, this);
        msg.setId(itemId);
        msg.setStatus(resultCode);
        msg.setItemFile(listener);
        Record item = getCurrentItemRecord();
        if (item != null && MediaMetadataUtils.getSize(item) != null) {
            msg.setSize(MediaMetadataUtils.getSize(item));
        }
        Bus.post(msg);
    }

    /**
     * Called when the upload of the content begins.
     */
    public void onBegin() {
    }

    /**
     * The byte the transfer starts from (what the server already holds).
     */
    public void setProgressBase(long base) {
    }

    /**
     * Bytes of the content sent so far.
     */
    public void reportProgress(long current) {
    }

    /**
     * The flag is set before the upload is looked at, so a run that has not created its upload yet
     * cancels it right after creating it; the local copy keeps run's finally block from clearing
     * the field between the null check and the call.
     */
    public void cancel() {
        cancelled = true;
        ICancelableUpload upload = currentUpload;
        if (upload != null) {
            upload.cancelUpload();
        }
    }

    /**
     * Whether the last run failed (the server refused the item or the transfer broke off).
     */
    @Override
    public boolean execute2() {
        return failed;
    }

    @Override
    public boolean isFinished() {
        // Reports only whether cancel was called, not whether run has returned.
        return cancelled;
    }

    public void run() {
        // Both results are reset so that running the same task again does not report the previous
        // outcome.
        resultCode = 0;
        failed = false;
        Record record = getCurrentItemRecord();
        // A removed row or an earlier cancel ends the run as failed before any server call.
        if (record == null || cancelled) {
            failed = true;
            return;
        }
        try {
            Item item = createItem(record);
            String guid = MediaMetadataUtils.getGuid(record);
            if (StringUtil.isBlank(guid)) {
                // saving the metadata gives the item its id on the server
                guid = String.valueOf(mediaUploader.getRemoteLength(item).blockingGet());
                MediaMetadataUtils.updateItemColumn(record, "guid", guid, table);
            }
            // A guid that is not a number throws here, and the catch records the run as failed
            // with code 1000 unless a SAPIException is among the causes.
            item.setGuid(Long.parseLong(guid));
            // The offset is given both to the uploader and to setProgressBase, so progress counts
            // from the bytes the transfer resumes at.
            long fromByte = mediaUploader.getLocalLength(item).blockingGet();
            long status = 2L; // the server's status of the upload ("V": still being validated)
            onBegin();
            setProgressBase(fromByte);
            try (InputStream content = openContent(record)) {
                currentUpload = mediaUploader.startUpload(item, content, true, fromByte);
                // cancel may have run after the first flag check but before currentUpload was set;
                // checking again here makes such a cancel reach the upload.
                if (cancelled) {
                    currentUpload.cancelUpload();
                }
                // Blocks until the upload stream ends; each result may carry bytes written, a
                // server response, or both, and the last response seen decides the status that is
                // saved.
                for (UploadResult result : currentUpload.startUpload().blockingIterable()) {
                    if (result.getBytesWritten() != null) {
                        reportProgress(result.getBytesWritten());
                    }
                    if (result.getServerResponse() != null) {
                        status = ItemValidationTask.statusToCode(result.getServerResponse().getItemStatus());
                    }
                }
            } finally {
                // Cleared on failure too, so a later cancel does not act on a finished upload.
                currentUpload = null;
            }
            // Read again so that the save below starts from the row as it is now; if the row was
            // deleted during the transfer, the null record throws and the run ends failed in the
            // catch.
            record = getCurrentItemRecord();
            // status keeps its initial 2 unless a server response carried an item status, which
            // statusToCode turns into the stored code.
            record.setValue(record.getColumnIndex("upload_content_status"), status);
            record.setValue(record.getColumnIndex("dirty_content"), 0L);
            MediaMetadataUtils.saveItemTuple(record, table, true);
            if (item.getMediatype() == Item.MediaType.Picture) {
                // the uploaded picture is tagged and its faces counted on the device
                Uri localUri = localUri(record);
                taggingApi.scheduleTagging(localUri, new SyveBexItem(itemId, item.getGuid(), null))
                        .subscribe(RxUtils.emptyAction, RxUtils.logError);
                faceDetectionRequester.enqueue(localUri, item.getGuid()).subscribe(RxUtils.emptyAction, RxUtils.logError);
            }
        } catch (Throwable t) {
            failed = true;
            resultCode = errorCode(t);
            // The code is numeric, so a SAPIException whose code is "E-1002" yields 1002 and marks
            // the account as full.
            quotaExceeded = quotaExceeded || resultCode == 1002;
            Logger.errorWithCause(TAG_LOG, () -> "Upload failed for item " + itemId + ", code " + resultCode, t);
        }
    }

    /**
     * Missing dates, size and folder become 0, so the factory gets plain longs; the list argument
     * starts empty.
     */
    private Item createItem(Record record) {
        Long size = MediaMetadataUtils.getSize(record);
        Long created = record.getLongValue(record.getColumnIndex("creation_date"));
        Long modified = record.getLongValue(record.getColumnIndex("modification_date"));
        Long folder = record.getLongValue(record.getColumnIndex("parent_folder_id"));
        return UploadClient.ItemFactory.createItem(
                Item.MediaType.from(MediaMetadataUtils.getMediaType(record)),
                MediaMetadataUtils.getItemName(record),
                created != null ? created : 0L,
                modified != null ? modified : 0L,
                record.getString(record.getColumnIndex("mime")),
                size != null ? size : 0L,
                folder != null ? folder : 0L,
                MediaMetadataUtils.isFavorite(record),
                new ArrayList<>(),
                MediaMetadataUtils.getItemUri(record));
    }

    /**
     * A non-blank file path wins; otherwise the content resolver opens the same uri that localUri
     * builds.
     */
    private InputStream openContent(Record record) throws Exception {
        String path = MediaMetadataUtils.getItemPath(record);
        if (StringUtil.isNotBlank(path)) {
            return new FileInputStream(path);
        }
        return controller.getConfiguration().getContext().getContentResolver().openInputStream(localUri(record));
    }

    /**
     * Makes the same choice as openContent: a file uri for a non-blank path, else the stored uri
     * string parsed.
     */
    private static Uri localUri(Record record) {
        String path = MediaMetadataUtils.getItemPath(record);
        return StringUtil.isNotBlank(path) ? Uri.fromFile(new File(path)) : Uri.parse(MediaMetadataUtils.getItemUri(record));
    }

    /**
     * The number in the server's error code (1002 for a full account); 1000 when there is none.
     */
    private static int errorCode(Throwable t) {
        // Walks the cause chain and uses the first SAPIException whose code holds 1 to 9 digits
        // once the non-digits are removed; e.g. "ERR-1002" keeps "1002". A code with no digits, a
        // null code (read as "null") or ten or more digits, which might not fit an int, is passed
        // over and the walk goes on.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof SAPIException) {
                String digits = String.valueOf(((SAPIException) c).getCode()).replaceAll("\\D", "");
                if (!digits.isEmpty() && digits.length() < 10) {
                    return Integer.parseInt(digits);
                }
            }
        }
        return 1000;
    }
}

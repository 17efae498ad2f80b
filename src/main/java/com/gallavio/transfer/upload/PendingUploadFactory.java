/*
 * Builds PendingUpload entities from a storage Record and throws ItemIsOversizeException for
 * records that MediaMetadataUtils reports over its size limit. buildPendingUpload fills the ids,
 * large-item flag, date and media type, and clears the failed, email and terms flags. The three
 * public factories then set the manual, low-priority, forced and pause-forced flags for their own
 * case.
 */
package com.gallavio.transfer.upload;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

import app.mediametadata.MediaMetadataUtils;

public class PendingUploadFactory {

    public static PendingUpload createPendingUpload(Record record, int refreshableId)
            throws ItemIsOversizeException {

        PendingUpload upload = buildPendingUpload(record, refreshableId);

        // The plain case clears all four queue flags, so the upload ranks only by media type and
        // date within buildUpload's ordering.
        upload.setManual(false);
        upload.setLowPriority(false);
        upload.setForced(false);
        upload.setPauseForced(false);

        return upload;
    }

    private static PendingUpload buildPendingUpload(Record record, int refreshableId)
            throws ItemIsOversizeException {

        // The limit check runs before any entity is built, so a rejected record never produces a
        // PendingUpload.
        ensureNotOversize(record);

        PendingUpload upload = new PendingUpload();
        // The cast throws ClassCastException if the id is not a Long, and unboxing a null id
        // throws NullPointerException.
        upload.setItemId((Long) record.getId());
        upload.setRefreshableId(refreshableId);
        // This is a separate test from ensureNotOversize: a record can pass the hard limit and
        // still be flagged large against the customization limit.
        upload.setLargeItem(isOversize(record));
        upload.setDate(getCreationDate(record));
        upload.setMediaType(MediaMetadataUtils.getMediaTypeColumn(record));
        upload.setFailed(false);
        upload.setEmailNotSet(false);
        upload.setTermsNotAccepted(false);

        return upload;
    }

    public static PendingUpload createManualUpload(Record record, int refreshableId)
            throws ItemIsOversizeException {

        PendingUpload upload = buildPendingUpload(record, refreshableId);

        upload.setManual(false);
        // This differs from the plain case only in low priority being true, which makes
        // buildUpload's ordering rank it after otherwise equal rows that are not low priority.
        upload.setLowPriority(true);
        upload.setForced(false);
        upload.setPauseForced(false);

        return upload;
    }

    public static PendingUpload createForcedUpload(Record record,
                                                   int refreshableId,
                                                   boolean forced)
            throws ItemIsOversizeException {

        PendingUpload upload = buildPendingUpload(record, refreshableId);

        // Manual is set, so buildUpload ranks this upload ahead of every non-manual row that has
        // no pause-forced flag; the forced column comes from the caller.
        upload.setManual(true);
        upload.setLowPriority(false);
        upload.setForced(forced);
        upload.setPauseForced(false);

        return upload;
    }

    private static long getOversizeLimit() {
        return Controller.getInstance().getCustomization().getBandwidthSaverLargeItemsMaxFileSize();
    }

    // Falls back to the current time when the record has no creation date
    private static long getCreationDate(Record record) {
        return record.getLong(record.getColumnIndex("creation_date"),
                System.currentTimeMillis());
    }

    private static boolean isOversize(Record record) {
        // The comparison is strict, so a size equal to the limit is not large.
        return getSize(record) > getOversizeLimit();
    }

    private static long getSize(Record record) {
        // 0L is passed as the fallback value, so a record without a size reads as 0 and, for any
        // non-negative limit, is not flagged large.
        return record.getLong(record.getColumnIndex("size"), 0L);
    }

    private static void ensureNotOversize(Record record) throws ItemIsOversizeException {
        if (MediaMetadataUtils.exceedsSizeLimit(record)) {
            throw new ItemIsOversizeException();
        }
    }
}

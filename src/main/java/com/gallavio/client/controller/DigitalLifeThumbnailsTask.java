/*
 * Reads the preview or thumbnail path stored in one record, turns it into a ScaleFactor, and, when
 * the source accepts that scale, writes the scale's name back into the column. The write goes to
 * the in-memory record and to a new record obtained for the same key, and that new record is saved
 * to the table through MediaMetadataUtils. The two public entry points are independent and can be
 * called in any order. Each one catches every exception and logs it instead of rethrowing.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import com.gallavio.client.source.ItemFilter;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

public class DigitalLifeThumbnailsTask {

    private final Table table;

    /**
     * Record being processed; its path column is read to build the scale, then updated in place so
     * the caller's copy matches what is saved.
     */
    private final Record record;

    /**
     * Decides acceptance only when it is an ItemFilter; with any other source both entry points do
     * nothing.
     */
    private final SyncSource source;

    public DigitalLifeThumbnailsTask(Table table,
                                     Record item,
                                     SyncSource source) {
        this.table = table;
        this.record = item;
        this.source = source;
    }

    /**
     * Sets the preview path in the given record
     */
    private void setPreviewPath(Record item, ScaleFactor previewScale) {
        // A blank scale name leaves the column untouched, so an existing path is never overwritten
        // with a blank one.
        if (StringUtil.isNotBlank(previewScale.getName())) {
            item.setValue(item.getColumnIndex("preview_path"), previewScale.getName());
        }
    }

    private void setThumbnailFields(Record item, ScaleFactor thumbnailScale) {
        if (StringUtil.isNotBlank(thumbnailScale.getName())) {
            item.setValue(item.getColumnIndex("thumbnail_path"), thumbnailScale.getName());
            // The aspect-ratio column is optional; records without it get only the thumbnail path.
            if (item.hasColumn("thumbnail_aspect_ratio")) {
                item.setFloatValue(item.getColumnIndex("thumbnail_aspect_ratio"),
                        thumbnailScale.getPercent());
            }
        }
    }

    /**
     * Only an ItemFilter source can accept a preview; any other source gives false, so
     * createPreviewThumbnails saves nothing.
     */
    protected boolean isPreviewSupported(Record item, ScaleFactor previewScale) {
        if (source instanceof ItemFilter) {
            return ((ItemFilter) source).isIncluded(item, previewScale);
        }
        return false;
    }

    /**
     * Determines whether given item is supported by the source and the given thumbnail scale factor.
     *
     * @param item           to check for support
     * @param thumbnailScale to check for support
     */
    protected boolean isThumbnailSupported(Record item, ScaleFactor thumbnailScale) {
        // Asks the source, when it is an ItemFilter, about this record at the thumbnail scale; any
        // other source gives false, so createThumbnails saves nothing.
        if (source instanceof ItemFilter) {
            return ((ItemFilter) source).isExcluded(item, thumbnailScale);
        }
        return false;
    }

    public void createPreviewThumbnails() {
        try {
            // The stored path seeds the ScaleFactor, and that factor's name is what gets written
            // back below.
            String previewPath = record.getStringValue(record.getColumnIndex("preview_path"));
            ScaleFactor previewScale = new ScaleFactor(previewPath);
            if (isPreviewSupported(record, previewScale)) {
                // now set the proper paths
                Record clientItem = table.newRecordForKey(record.getKey());
                // The in-memory record is updated as well as the saved one, so both carry the same
                // preview path.
                setPreviewPath(record, previewScale);
                setPreviewPath(clientItem, previewScale);
                // Only the record obtained for the key is saved, not the original record.
                MediaMetadataUtils.saveItem(clientItem, table);
            }
        } catch (Exception e) {
            // Any exception from reading, filtering or saving is logged with its cause and not
            // rethrown, so callers cannot tell success from failure.
            Logger.errorWithCause("CreateDigitalLifeThumbnailsTask", DigitalLifeThumbnailsTask::previewFailureMessage, e);
        }
    }

    /**
     * Dynamic string for tracing
     */
    private static String previewFailureMessage() {
        return "Failed to update media metadata";
    }

    public void createThumbnails() {
        try {
            String thumbnailPath = record.getStringValue(record.getColumnIndex("thumbnail_path"));
            ScaleFactor thumbnailScale = new ScaleFactor(thumbnailPath);

            if (isThumbnailSupported(record, thumbnailScale)) {
                // now set the proper paths
                Record newItem = table.newRecordForKey(record.getKey());
                // Same two-record update as the preview path: original in memory, new keyed record
                // for saving.
                setThumbnailFields(record, thumbnailScale);
                setThumbnailFields(newItem, thumbnailScale);
                MediaMetadataUtils.saveItem(newItem, table);
            }
        } catch (Exception e) {
            Logger.errorWithCause("CreateDigitalLifeThumbnailsTask", DigitalLifeThumbnailsTask::thumbnailFailureMessage, e);
        }
    }

    /**
     * Dynamic string for tracing
     */
    private static String thumbnailFailureMessage() {
        return "Failed to update media metadata";
    }

}

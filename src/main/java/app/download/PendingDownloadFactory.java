/*
 * Turns a media Record into a PendingDownload. One shared builder copies the key, the refreshable
 * id, a large-item flag derived from size, the creation date, the media type and the target
 * directory. Each public factory then sets the manual, low-priority, forced and pause-forced flags
 * for its kind of request. The large-item threshold is read from the Controller customization on
 * every call, so a changed setting applies to the next entry built.
 */
package app.download;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

import app.mediametadata.MediaMetadataUtils;

/** Builds PendingDownload entities from media records. */
public class PendingDownloadFactory {

    /** Creates a pending download for an automatic download request. */
    public static PendingDownload createPending(Record item, int refreshableId, String expectedDirectory) {
        PendingDownload pending = buildPending(item, refreshableId, expectedDirectory);
        // Automatic requests get all three flags false. pauseForced is not set here, so it keeps
        // whatever value a new PendingDownload holds.
        pending.setManual(false);
        pending.setLowPriority(false);
        pending.setForced(false);
        return pending;
    }

    /** Shared builder for fields common to every pending variant. */
    private static PendingDownload buildPending(Record item, int refreshableId, String expectedDirectory) {
        PendingDownload pending = new PendingDownload();
        // The cast throws ClassCastException if the record's key is anything other than a Long.
        pending.setItemId((Long) item.getKey());
        pending.setRefreshableId(refreshableId);
        pending.setLargeItem(isLargeItem(item));
        pending.setDate(creationDate(item));
        pending.setMediaType(MediaMetadataUtils.getMediaTypeColumn(item));
        pending.setFailed(false);
        pending.setForcedDirectory(expectedDirectory);
        return pending;
    }

    /** Creates a manual pending download with the given forced flag. */
    public static PendingDownload createForced(Record item, int refreshableId, boolean isForced, String expectedDirectory) {
        PendingDownload pending = buildPending(item, refreshableId, expectedDirectory);
        // Like createPending, this leaves pauseForced at the new object's value; only createPaused
        // sets it.
        pending.setManual(true);
        pending.setLowPriority(false);
        pending.setForced(isForced);
        return pending;
    }

    /** Creates a manual pending download with the given forced and pause-forced flags. */
    public static PendingDownload createPaused(Record item, int refreshableId, boolean isForced, String expectedDirectory, boolean pauseForced) {
        PendingDownload pending = buildPending(item, refreshableId, expectedDirectory);
        pending.setManual(true);
        pending.setLowPriority(false);
        pending.setForced(isForced);
        pending.setPauseForced(pauseForced);
        return pending;
    }

    private static long largeItemThreshold() {
        return Controller.getInstance().getCustomization().getBandwidthSaverLargeItemsMaxFileSize();
    }

    private static long creationDate(Record item) {
        // The current time is passed as the default value for getLongField.
        return item.getLongField(item.getColumnIndex("creation_date"), System.currentTimeMillis());
    }

    private static boolean isLargeItem(Record item) {
        // The comparison is strictly greater. Example: with a threshold of 50,000,000 and a size
        // of 50,000,000 the item is not large. A missing size reads as 0.
        return sizeOf(item) > largeItemThreshold();
    }

    private static long sizeOf(Record item) {
        return item.getLongField(item.getColumnIndex("size"), 0L);
    }
}

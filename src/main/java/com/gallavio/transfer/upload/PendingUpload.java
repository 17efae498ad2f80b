/*
 * Mutable record for one queued upload: the item id, a refreshable id, a date, a media type and
 * flags for manual, forced, large, low-priority, failed, server-full, pause-forced, missing-email
 * and terms-not-accepted states. It implements PendingItem, and that interface's storage-full
 * calls read and write the same server-full flag as setServerFull and isServerFull. Objects are
 * filled through setters after the empty constructor, and equals, hashCode and toString all cover
 * every field.
 */
package com.gallavio.transfer.upload;

import transfer.PendingItem;

public class PendingUpload implements PendingItem {
    private long itemId;
    private int refreshableId;
    private long date;
    private String mediaType;
    private boolean isManual;
    private boolean isForced;
    private boolean isLargeItem;
    private boolean isLowPriority;
    private boolean isFailed;
    private boolean isStorageFullExceeded;
    private boolean isPauseForced;
    private boolean isMandatoryEmailNotSet;
    private boolean isTermsAndConditionNotAccepted;

    /**
     * Leaves every field at its Java default: ids and date are zero, flags are false and mediaType
     * is null, so callers set values afterwards.
     */
    public PendingUpload() {
        // intentionally void
    }

    public void setRefreshableId(int refreshableId) {
        this.refreshableId = refreshableId;
    }

    /**
     * Delegates to setServerFull, so storage full and server full are one flag,
     * isStorageFullExceeded, and setting it either way is seen by both getters.
     */
    @Override
    public void setStorageFull(boolean s) {
        setServerFull(s);
    }

    @Override
    public boolean isStorageFull() {
        return isServerFull();
    }

    @Override
    public void setTermsNotAccepted(boolean v) {
        isTermsAndConditionNotAccepted = v;
    }

    @Override
    public boolean isCompleted() {
        return isForced;
    }

    @Override
    public boolean isReadyToRun() {
        return isPauseForced;
    }

    /**
     * Value equality over all thirteen fields; the getClass check means a subclass instance never
     * equals a PendingUpload, which keeps equals symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PendingUpload that = (PendingUpload) o;

        if (itemId != that.itemId) return false;
        if (refreshableId != that.refreshableId) return false;
        if (date != that.date) return false;
        if (isManual != that.isManual) return false;
        if (isForced != that.isForced) return false;
        if (isLargeItem != that.isLargeItem) return false;
        if (isLowPriority != that.isLowPriority) return false;
        if (isFailed != that.isFailed) return false;
        if (isStorageFullExceeded != that.isStorageFullExceeded) return false;
        if (isPauseForced != that.isPauseForced) return false;
        if (isMandatoryEmailNotSet != that.isMandatoryEmailNotSet) return false;
        if (isTermsAndConditionNotAccepted != that.isTermsAndConditionNotAccepted) return false;
        // Null-safe string check: two null media types are equal, but a null and a non-null one
        // are not.
        return mediaType != null ? mediaType.equals(that.mediaType) : that.mediaType == null;

    }

    @Override
    public boolean isTermsNotAccepted() {
        return isTermsAndConditionNotAccepted;
    }

    @Override
    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    @Override
    public void setEmailNotSet(boolean emailNotSet) {
        isMandatoryEmailNotSet = emailNotSet;
    }

    /**
     * Combines the same thirteen fields as equals, multiplying by 31 at each step, so equal
     * objects hash alike. Every field has a setter, so changing one while the object is a HashSet
     * element or HashMap key leaves it in the wrong bucket, and lookups then miss it.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half; for
        // example, itemId 4294967297 (high 1, low 1) gives 0, and itemId 5 gives 5.
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + refreshableId;
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
        // Each boolean adds 1 when true and 0 when false before the next multiply.
        result = 31 * result + (isManual ? 1 : 0);
        result = 31 * result + (isForced ? 1 : 0);
        result = 31 * result + (isLargeItem ? 1 : 0);
        result = 31 * result + (isLowPriority ? 1 : 0);
        result = 31 * result + (isFailed ? 1 : 0);
        result = 31 * result + (isStorageFullExceeded ? 1 : 0);
        result = 31 * result + (isPauseForced ? 1 : 0);
        result = 31 * result + (isMandatoryEmailNotSet ? 1 : 0);
        result = 31 * result + (isTermsAndConditionNotAccepted ? 1 : 0);
        return result;
    }

    @Override
    public boolean isEmailNotSet() {
        return isMandatoryEmailNotSet;
    }

    public long getDate() {
        return this.date;
    }

    public long getItemId() {
        return itemId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getRefreshableId() {
        return refreshableId;
    }

    public boolean isFailed() {
        return this.isFailed;
    }

    public boolean isLargeItem() {
        return isLargeItem;
    }

    public boolean isLowPriority() {
        return this.isLowPriority;
    }

    public boolean isManual() {
        return this.isManual;
    }

    public boolean isServerFull() {
        return this.isStorageFullExceeded;
    }

    public void setForced(boolean forced) {
        isForced = forced;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // The server-full state prints under the label isServerFull, matching its accessor rather
        // than the field name isStorageFullExceeded.
        return "PendingUpload{" +
                "itemId=" + itemId +
                ", refreshableId=" + refreshableId +
                ", date=" + date +
                ", mediaType='" + mediaType + '\'' +
                ", isManual=" + isManual +
                ", isForced=" + isForced +
                ", isLargeItem=" + isLargeItem +
                ", isLowPriority=" + isLowPriority +
                ", isFailed=" + isFailed +
                ", isServerFull=" + isStorageFullExceeded +
                ", isPauseForced=" + isPauseForced +
                ", isMandatoryEmailNotSet=" + isMandatoryEmailNotSet +
                ", isTermsAndConditionNotAccepted=" + isTermsAndConditionNotAccepted +
                '}';
    }

    public void setPauseForced(boolean pauseForced) {
        isPauseForced = pauseForced;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setLargeItem(boolean largeItem) {
        isLargeItem = largeItem;
    }

    public void setLowPriority(boolean lowPriority) {
        isLowPriority = lowPriority;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setServerFull(boolean v) {
        isStorageFullExceeded = v;
    }

}

/*
 * A mutable record of one queued download, filled through setters and read through getters and the
 * PendingItem methods. It holds the item and refreshable ids, a date, a media type, an optional
 * directory and a set of state flags. The PendingItem storage-full flag is kept in the same
 * isDeviceFull field that setDeviceFull and isDeviceFull use. equals and hashCode cover every
 * field, so calling a setter on a record already in a HashSet or used as a HashMap key leaves it
 * under the wrong hash.
 */
package app.download;

import transfer.PendingItem;

public class PendingDownload implements PendingItem {
    private long itemId;
    private int refreshableId;
    private long date;
    private String mediaType;
    private String forcedDirectory;
    private boolean isManual;
    private boolean isForced;
    private boolean isLargeItem;
    private boolean isLowPriority;
    private boolean isFailed;
    private boolean isDeviceFull;
    private boolean isPauseForced;

    public void setLowPriority(boolean lowPriority) {
        isLowPriority = lowPriority;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setRefreshableId(int refreshableId) {
        this.refreshableId = refreshableId;
    }

    /**
     * The terms and email setters discard their argument and their getters always return false, so
     * these flags never reach equals, hashCode or toString.
     */
    @Override
    public void setTermsNotAccepted(boolean termsNotAccepted) {

    }

    @Override
    public boolean isTermsNotAccepted() {
        return false;
    }

    @Override
    public void setEmailNotSet(boolean emailNotSet) {

    }

    @Override
    public boolean isEmailNotSet() {
        return false;
    }

    /**
     * Sends the PendingItem storage flag into isDeviceFull, so setStorageFull(true) and
     * setDeviceFull(true) have the same effect, and both isStorageFull and isDeviceFull report it.
     */
    @Override
    public void setStorageFull(boolean storageFull) {
        setDeviceFull(storageFull);
    }

    @Override
    public boolean isReadyToRun() {
        return this.isPauseForced;
    }

    @Override
    public boolean isCompleted() {
        return isForced;
    }

    @Override
    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    @Override
    public boolean isStorageFull() {
        return isDeviceFull();
    }

    /**
     * Records are equal only when they have the same class and match on all twelve fields;
     * mediaType and forcedDirectory also match when both are null. Two records that differ only in
     * isFailed are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PendingDownload that = (PendingDownload) o;

        if (itemId != that.itemId) return false;
        if (refreshableId != that.refreshableId) return false;
        if (date != that.date) return false;
        if (isManual != that.isManual) return false;
        if (isForced != that.isForced) return false;
        if (isLargeItem != that.isLargeItem) return false;
        if (isLowPriority != that.isLowPriority) return false;
        if (isFailed != that.isFailed) return false;
        if (isDeviceFull != that.isDeviceFull) return false;
        if (isPauseForced != that.isPauseForced) return false;
        if (mediaType != null ? !mediaType.equals(that.mediaType) : that.mediaType != null)
            return false;
        return forcedDirectory != null ? forcedDirectory.equals(that.forcedDirectory) : that.forcedDirectory == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its two halves: itemId 0x100000002 gives 1 ^
        // 2 = 3, and an id below 2^32 hashes to itself.
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + refreshableId;
        result = 31 * result + (int) (date ^ (date >>> 32));
        // A null string adds 0 and each boolean adds 1 or 0, with the running value multiplied by
        // 31 before each step. This covers the same fields that equals compares.
        result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
        result = 31 * result + (forcedDirectory != null ? forcedDirectory.hashCode() : 0);
        result = 31 * result + (isManual ? 1 : 0);
        result = 31 * result + (isForced ? 1 : 0);
        result = 31 * result + (isLargeItem ? 1 : 0);
        result = 31 * result + (isLowPriority ? 1 : 0);
        result = 31 * result + (isFailed ? 1 : 0);
        result = 31 * result + (isDeviceFull ? 1 : 0);
        result = 31 * result + (isPauseForced ? 1 : 0);
        return result;
    }

    public long getDate() {
        return date;
    }

    public String getForcedDirectory() {
        return forcedDirectory;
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

    public boolean isDeviceFull() {
        return isDeviceFull;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public boolean isLargeItem() {
        return isLargeItem;
    }

    public boolean isLowPriority() {
        return isLowPriority;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setForced(boolean forced) {
        isForced = forced;
    }

    @Override
    public String toString() {
        return "PendingDownload{" +
                "itemId=" + itemId +
                ", refreshableId=" + refreshableId +
                ", date=" + date +
                ", mediaType='" + mediaType + '\'' +
                ", forcedDirectory='" + forcedDirectory + '\'' +
                ", isManual=" + isManual +
                ", isForced=" + isForced +
                ", isLargeItem=" + isLargeItem +
                ", isLowPriority=" + isLowPriority +
                ", isFailed=" + isFailed +
                ", isDeviceFull=" + isDeviceFull +
                ", isPauseForced=" + isPauseForced +
                '}';
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDeviceFull(boolean deviceFull) {
        isDeviceFull = deviceFull;
    }

    public void setForcedDirectory(String forcedDirectory) {
        this.forcedDirectory = forcedDirectory;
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
}

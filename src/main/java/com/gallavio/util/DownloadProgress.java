package com.gallavio.util;

/**
 * Progress of a transfer: the part done out of the total (bytes or entries).
 */
public class DownloadProgress {

    private final long partial;
    private final long total;

    public DownloadProgress(long partial, long total) {
        this.partial = partial;
        this.total = total;
    }

    public long getPartial() {
        return partial;
    }

    public long getTotal() {
        return total;
    }

    /**
     * The part done in percent, 0 while the total is unknown.
     */
    public int getPercent() {
        return total > 0 ? (int) (partial * 100 / total) : 0;
    }
}

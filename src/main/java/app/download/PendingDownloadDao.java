/*
 * Declares the stored operations for PendingDownload records (insert, update, lookup by item and
 * refreshable id, removal, clearing and bulk pause or resume) and leaves their implementation to
 * subclasses. It builds a few convenience queries on the abstract count and flag lookups.
 * observeItemRefs and observeCount expose the stored set as Flowable streams.
 */
package app.download;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

public abstract class PendingDownloadDao {
    public abstract void insert(PendingDownload download);

    public abstract void insertAll(Iterable<PendingDownload> download);

    public abstract void update(PendingDownload download);

    public abstract PendingDownload findByItemAndRefreshable(long itemId, int refreshableId);

    public abstract Flowable<List<DownloadItemRef>> observeItemRefs();

    public abstract Flowable<Integer> observeCount();

    public abstract Integer countDownloads();

    /**
     * countDownloads returns a boxed Integer, so a null count throws NullPointerException when it
     * is unboxed here; hasForcedDownloads behaves the same way.
     */
    public boolean hasDownloads() {
        return countDownloads() > 0;
    }

    public abstract Integer countForcedDownloads();

    public boolean hasForcedDownloads() {
        return countForcedDownloads() > 0;
    }

    public abstract PendingDownload findByFlags(Boolean[] primaryFlags, Boolean[] secondaryFlags);

    /**
     * All three finders call findByFlags with Boolean arrays. This one passes both TRUE and FALSE
     * in each array; findPendingDownloads narrows the first array to TRUE, and findActiveDownloads
     * narrows the second to FALSE.
     */
    public PendingDownload findDownloads() {
        return findByFlags(new Boolean[]{Boolean.TRUE, Boolean.FALSE}, new Boolean[]{Boolean.TRUE, Boolean.FALSE});
    }


    public PendingDownload findPendingDownloads() {
        return findByFlags(new Boolean[]{Boolean.TRUE}, new Boolean[]{Boolean.TRUE, Boolean.FALSE});
    }

    public PendingDownload findActiveDownloads() {
        return findByFlags(new Boolean[]{Boolean.TRUE, Boolean.FALSE}, new Boolean[]{Boolean.FALSE});
    }

    public abstract void remove(PendingDownload download);

    public abstract void removeAll(Iterable<PendingDownload> downloads);

    public abstract void clearAll();

    public abstract void updateItemRef(DownloadItemRef itemRef);

    public abstract void deleteAllPending();

    public abstract void pauseAll();

    public abstract void resumeAll();

    public static class DownloadItemRef {
        private long itemId;
        private int refreshableId;

        public long getItemId() {
            return this.itemId;
        }

        public int getRefreshableId() {
            return this.refreshableId;
        }

        public void setItemId(long itemId) {
            this.itemId = itemId;
        }

        public void setRefreshableId(int refreshableId) {
            this.refreshableId = refreshableId;
        }
    }
}

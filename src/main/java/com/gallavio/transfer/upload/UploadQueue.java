/*
 * Abstract contract for a queue of PendingUpload items: subclasses supply storage, pause and
 * resume, start and stop, counters, a count stream and the building of uploads. The concrete
 * methods here only turn the counters into yes/no checks and call buildUpload with fixed flag
 * arrays.
 */
package com.gallavio.transfer.upload;

public abstract class UploadQueue {

    public abstract void clear();

    public abstract void addAll(Iterable<PendingUpload> items);

    public abstract void removeAll(Iterable<PendingUpload> items);

    public abstract void add(PendingUpload item);

    public abstract void update(PendingUpload item);

    public abstract void remove(PendingUpload item);

    public abstract void pauseAll();

    public abstract void resumeAll();

    public abstract void start();

    public abstract void stop();

    public abstract Integer pendingCount();

    public abstract Integer failedCount();

    public abstract Integer pausedCount();

    public abstract Integer forcedCount();

    public abstract io.reactivex.rxjava3.core.Flowable<Integer> observeCount();

    public abstract PendingUpload findUpload(long id, int size);

    public abstract PendingUpload buildUpload(Boolean[] mandatoryCriteria, Boolean[] optionalFlags);

    public abstract void reset();

    /**
     * Unboxes the Integer from pendingCount, so a subclass that returns null makes this throw a
     * NullPointerException; the same holds for the three checks below.
     */
    public boolean hasPendingItems() {
        return pendingCount() > 0;
    }

    public boolean hasFailedItems() {
        return failedCount() > 0;
    }

    public boolean hasPausedItems() {
        return pausedCount() > 0;
    }

    public boolean hasForcedItems() {
        return forcedCount() > 0;
    }

    public PendingUpload createDefaultUpload() {
        // The three factories differ only in their arrays: two-element pairs here, a one-element
        // optional array next, and a one-element mandatory array last.
        return buildUpload(new Boolean[]{true, false}, new Boolean[]{true, false});
    }

    public PendingUpload createFirstFlagUpload(){
        return buildUpload(new Boolean[]{true, false}, new Boolean[]{false});
    }

    public PendingUpload createSecondFlagUpload(){
        return buildUpload(new Boolean[]{true}, new Boolean[]{true, false});
    }
}

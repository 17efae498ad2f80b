/*
 * Queue of pending items that transfer code selects from, requeues and marks done, and watches
 * through count and change streams.
 */
package transfer;

import io.reactivex.rxjava3.core.Observable;

public interface TransferQueue<PT extends PendingItem> {

    void reset();

    boolean isEmpty();

    Observable<Object> observeChanges();

    boolean hasPending();

    PT peekLargeItem();

    void clearCompleted();

    void markDone(PT item);

    void requeue(PT item);

    Observable<Integer> getCount();

    PT getNext();

    PT peekAny();

    void flush();

    boolean isProcessing();
}

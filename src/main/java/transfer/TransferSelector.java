/*
 * Chooses the next pending item from the queue given the network status and the transfer
 * constraint.
 */
package transfer;

import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;

public class TransferSelector<PT extends PendingItem> {
    private final TransferQueue<PT> queue;

    protected TransferSelector(TransferQueue<PT> queue) {
        this.queue = queue;
    }

    public static <PT extends PendingItem> TransferSelector<? extends PendingItem> create(TransferQueue<PT> queue) {
        return new TransferSelector<>(queue);
    }

    /**
     * On WiFi, or on mobile or roaming with constraint ANY, it takes queue.getNext(); with
     * WIFI_ONLY it peeks any item, and with WIFI_ONLY_LARGE_ITEMS it prefers a large item and
     * falls back to any. Any other status, or a constraint with no case, yields null.
     */
    public PT selectNext(NetworkStatus status, NetworkConstraint constraint) {
        switch (status) {
            case CONNECTED_WIFI:
                return queue.getNext();

            case CONNECTED_3G:
            case CONNECTED_ROAMING:
                switch (constraint) {
                    case ANY:
                        return queue.getNext();
                    case WIFI_ONLY:
                        return queue.peekAny();
                    case WIFI_ONLY_LARGE_ITEMS:
                        PT lgItem = queue.peekLargeItem();
                        return lgItem != null ? lgItem : queue.peekAny();
                }
                break;
        }
        return null;
    }
}

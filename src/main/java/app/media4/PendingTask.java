package app.media4;

/**
 * A task that stays pending until it has been run; running it clears the
 * pending flag and wakes a thread waiting on it.
 */
public class PendingTask extends BaseTask {

    boolean pending;

    public PendingTask() {
        super(1, null, null);

        pending = true;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public void run() {
        // Clearing the flag and notifying under the object's lock lets a thread waiting on this
        // task see pending as false when it wakes. notify wakes only one waiter.
        synchronized (this) {
            pending = false;

            notify();
        }
    }
}

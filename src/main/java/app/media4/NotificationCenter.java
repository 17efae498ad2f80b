package app.media4;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * NotificationCenter posts named notifications to weakly referenced observers.
 * A consumer needs to implement the {@link NotificationHandler} interface and register with
 * {@link NotificationCenter#addObserver(NotificationHandler, String)}, specifying the notification
 * they wish to consume.
 */

public final class NotificationCenter {

    /**
     * Guards both observers and recycledArray.
     */
    private final Object lock = new Object();
    private HashMap<String, ArrayList<WeakReference<NotificationHandler>>> observers;
    private NotificationHandler[] recycledArray;

    /**
     * Non-null only between the first acquire and the matching last release. getInstance returns
     * null outside that window.
     */
    private static NotificationCenter instance;
    private static int refCount;

    private NotificationCenter() {
        observers = new HashMap<>();
    }

    public static NotificationCenter getInstance() {
        return instance;
    }

    public static synchronized void acquire() {
        if (refCount == 0) {
            instance = new NotificationCenter();
        }
        refCount++;
    }

    /**
     * Extra releases clamp refCount at zero. The last release drops every observer.
     */
    public static synchronized void release() {
        refCount--;
        if (refCount <= 0) {
            if (instance != null) {
                instance.clearObservers();
            }
            instance = null;
            refCount = 0;
        }
    }

    private void clearObservers() {
        observers.clear();
    }

    /**
     * Live observers are copied under the lock and called outside it, so handlers can add or
     * remove observers while a post is running. A handler's exception is logged and the remaining
     * handlers still run. Collected references are skipped but stay in the list.
     */
    public void postNotification(String notification, Object param, Object instance) {
        // validate the parameters
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }

        NotificationHandler[] observersArray;
        int observersCount = 0;
        synchronized (lock) {
            ArrayList<WeakReference<NotificationHandler>> observers = this.observers.get(notification);
            if (observers == null) {
                return; // nothing to notify
            }

            int observersSize = observers.size();
            observersArray = obtainArray(observersSize);
            //make the clean subscribers list
            for (int i = 0; i < observersSize; i++) {
                NotificationHandler obs = observers.get(i).get();
                if (obs != null) {
                    observersArray[observersCount++] = obs;
                }
            }
        }

        //handle the notification to appropriate observers
        for (int i = 0; i < observersCount; i++) {
            try {
                observersArray[i].handleNotification(notification, param, instance);
            } catch (Exception e) {
                RtLog2.errorWithStackTrace("nc", "NC: dropped exception while posting \"" + notification + "\" from " + instance, e);
            }
            // Cleared so the pooled array does not keep handlers strongly reachable.
            observersArray[i] = null; //throw the instance away
        }

        synchronized (lock) {
            recycleArray(observersArray); //keep the array for future posts
        }

    }

    /**
     * Reuses the first slot whose observer was collected. An existing registration is not checked
     * for, so adding the same observer twice makes it receive each post twice.
     */
    public void addObserver(NotificationHandler observer, String notification) {
        // validate the parameters
        if (observer == null) {
            throw new NullPointerException("NC: observer may not be null: + observer");
        }
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }

        synchronized (lock) {
            // add the observer to the list
            ArrayList<WeakReference<NotificationHandler>> observerList = this.observers.get(notification);
            if (observerList == null) {
                observerList = new ArrayList<>();
                observers.put(notification, observerList);
            }
            int len = observerList.size();
            boolean alreadyThere = false;

            for (int i = 0; i < len; i++) {
                if (observerList.get(i).get() == null) {
                    observerList.set(i, new WeakReference<>(observer));
                    alreadyThere = true;
                    break;
                }
            }
            if (!alreadyThere) {
                observerList.add(new WeakReference<NotificationHandler>(observer));
            }
        }
    }

    /**
     * Matches by identity and removes only the first matching entry. The notification's list is
     * dropped once it becomes empty.
     */
    public void removeObserver(NotificationHandler observer, String notification) {
        // validate the parameters
        if (observer == null) {
            throw new NullPointerException("NC: observer may not be null: + observer");
        }
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }

        synchronized (lock) {
            // get the list of observers for this notification
            ArrayList<WeakReference<NotificationHandler>> observerList = observers.get(notification);

            if (observerList == null) {
                return; // nothing to remove
            }

            int len = observerList.size();

            // remove the observer from the list
            for (int i = 0; i < len; i++) {
                if (observerList.get(i).get() == observer) {
                    observerList.remove(i);
                    break;
                }
            }

            // if the list is empty remove the list
            if (observerList.isEmpty()) {
                observers.remove(notification);
            }
        }
    }

    //recycles the array from a post operation so it can be used in the next post
    private void recycleArray(NotificationHandler[] array) {
        // Arrays longer than 512 are not pooled, which bounds the memory held between posts.
        if (array.length <= MAX_RECYCLED_ARRAY_SIZE) {
            recycledArray = array;
        } else {
            recycledArray = null; //release the old array
        }
    }

    /**
     * Caller must hold lock. The pooled array is handed out and the pool cleared, so two posts
     * never share one array.
     */
    private NotificationHandler[] obtainArray(int size) {
        // first try to get the pooled one
        NotificationHandler[] result = recycledArray;
        if (result == null || size > result.length) {
            // if the pooled array is not big enough create a new one
            result = new NotificationHandler[size];
        } else {
            recycledArray = null;
        }
        return result;
    }

    private static final int MAX_RECYCLED_ARRAY_SIZE = 512;

}

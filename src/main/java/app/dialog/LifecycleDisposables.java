/*
 * Keeps one CompositeDisposable per lifecycle state, created on demand, so subscriptions can be
 * dropped as a screen passes a state. getDisposable and disposeAtLeast refuse to run off the main
 * thread.
 */
package app.dialog;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;

public class LifecycleDisposables {
    private HashMap<Lifecycle.State, CompositeDisposable> disposables = new HashMap<>();

    private void disposeState(Lifecycle.State state) {
        if (disposables.containsKey(state)) {
            RxUtils.disposeAndNull(disposables.get(state));
            // Removing the entry makes a later getDisposable create a fresh composite.
            disposables.remove(state);
        }
    }

    public void disposeAtLeast(Lifecycle.State state) {
        checkMainThread();

        for (Lifecycle.State event : Lifecycle.State.values()) {
            // Enum order is DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED. So
            // disposeAtLeast(STARTED) disposes the STARTED and RESUMED groups.
            if (event.isAtLeast(state)) {
                disposeState(event);
            }
        }
    }

    public void disposeAll() {
        // iterate over a copy, disposeState removes entries from the map
        for (Lifecycle.State event : new ArrayList<>(disposables.keySet())) {
            disposeState(event);
        }
        disposables.clear();
    }

    protected void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("It's not possible to retrieve composite disposable from non-ui thread.");
        }
    }

    public CompositeDisposable getDisposable(Lifecycle.State state) {
        checkMainThread();

        if (!disposables.containsKey(state)) {
            // The HashMap has no locking, which is why access is limited to the main thread.
            disposables.put(state, new CompositeDisposable());
        }
        return disposables.get(state);
    }
}

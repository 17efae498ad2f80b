// Stands in for the IMG.LY PhotoEditor SDK's WeakCallSet (ly.img.android.pesdk.utils), which is not served: a set
// of callbacks held weakly, iterated over the ones still alive.
package ly.img.android.pesdk.utils;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakCallSet<T> implements Iterable<T> {
    private final List<WeakReference<T>> refs = new ArrayList<>();

    public synchronized void addCallback(T callback) {
        for (WeakReference<T> ref : refs) {
            if (ref.get() == callback) return;
        }
        refs.add(new WeakReference<>(callback));
    }

    public void addItem(T item) {
        addCallback(item);
    }

    public synchronized void remove(T callback) {
        refs.removeIf(ref -> ref.get() == null || ref.get() == callback);
    }

    @NonNull
    @Override
    public synchronized Iterator<T> iterator() {
        List<T> alive = new ArrayList<>();
        for (WeakReference<T> ref : refs) {
            T value = ref.get();
            if (value != null) alive.add(value);
        }
        return alive.iterator();
    }
}

// Stands in for the IMG.LY PhotoEditor SDK's DataSourceArrayList (ly.img.android.pesdk.utils), which is not served:
// the list behind the editor's option and asset lists, which tells its callbacks of every change.
package ly.img.android.pesdk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataSourceArrayList<T> extends ArrayList<T> {

    public interface Callback {
        void beforeListItemRemoved(List<?> data, int index);

        void beforeListItemsRemoved(List<?> data, int from, int to);

        void listInvalid(List<?> data);

        void listItemAdded(List<?> data, int index);

        void listItemChanged(List<?> data, int index);

        void listItemRemoved(List<?> data, int index);

        void listItemsAdded(List<?> data, int from, int to);

        void listItemsRemoved(List<?> data, int from, int to);
    }

    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();

    public DataSourceArrayList() {
        super();
    }

    public DataSourceArrayList(Collection<? extends T> items) {
        super(items);
    }

    /** Reads a list that was written with Parcel.writeList. */
    public static <T> DataSourceArrayList<T> fromParcel(android.os.Parcel in, ClassLoader classLoader) {
        DataSourceArrayList<T> items = new DataSourceArrayList<>();
        in.readList(items, classLoader);
        return items;
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public boolean add(T item) {
        boolean added = super.add(item);
        for (Callback c : callbacks) c.listItemAdded(this, size() - 1);
        return added;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        for (Callback c : callbacks) c.listItemAdded(this, index);
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        int from = size();
        boolean added = super.addAll(items);
        if (added) for (Callback c : callbacks) c.listItemsAdded(this, from, size() - 1);
        return added;
    }

    @Override
    public T set(int index, T item) {
        T old = super.set(index, item);
        for (Callback c : callbacks) c.listItemChanged(this, index);
        return old;
    }

    @Override
    public T remove(int index) {
        for (Callback c : callbacks) c.beforeListItemRemoved(this, index);
        T old = super.remove(index);
        for (Callback c : callbacks) c.listItemRemoved(this, index);
        return old;
    }

    @Override
    public boolean remove(Object item) {
        int index = indexOf(item);
        if (index < 0) return false;
        remove(index);
        return true;
    }

    @Override
    public void clear() {
        int size = size();
        if (size > 0) for (Callback c : callbacks) c.beforeListItemsRemoved(this, 0, size - 1);
        super.clear();
        if (size > 0) for (Callback c : callbacks) c.listItemsRemoved(this, 0, size - 1);
    }

    /** Tells the callbacks that the whole list may have changed. */
    public void invalidate() {
        for (Callback c : callbacks) c.listInvalid(this);
    }
}

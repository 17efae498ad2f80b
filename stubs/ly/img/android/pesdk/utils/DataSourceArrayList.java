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

    /**
     * An element that knows its neighbours: a linked list (constructor with true) sets them after
     * every change through the element's setPreviousPart / setNextPart.
     */
    public interface ListElement<T> {
    }

    /** With linked true, each ListElement in the list is told its previous and next element. */
    public DataSourceArrayList(boolean linked) {
        super();
        if (linked) callbacks.add(new Callback() {
            public void beforeListItemRemoved(List<?> data, int index) {}
            public void beforeListItemsRemoved(List<?> data, int from, int to) {}
            public void listInvalid(List<?> data) { relink(); }
            public void listItemAdded(List<?> data, int index) { relink(); }
            public void listItemChanged(List<?> data, int index) { relink(); }
            public void listItemRemoved(List<?> data, int index) { relink(); }
            public void listItemsAdded(List<?> data, int from, int to) { relink(); }
            public void listItemsRemoved(List<?> data, int from, int to) { relink(); }
        });
    }

    private void relink() {
        for (int i = 0; i < size(); i++) {
            T item = get(i);
            if (!(item instanceof ListElement)) continue;
            setNeighbour(item, "setPreviousPart", i > 0 ? get(i - 1) : null);
            setNeighbour(item, "setNextPart", i + 1 < size() ? get(i + 1) : null);
        }
    }

    private static void setNeighbour(Object item, String setter, Object neighbour) {
        for (java.lang.reflect.Method m : item.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                try {
                    m.setAccessible(true);
                    m.invoke(item, neighbour);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}

// Stands in for the IMG.LY PhotoEditor SDK's DataSourceIdItemList (ly.img.android.pesdk.ui.utils), which is not
// served: a DataSourceArrayList of items that carry an id.
package ly.img.android.pesdk.ui.utils;

import android.os.Parcel;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;

import ly.img.android.pesdk.utils.DataSourceArrayList;

public class DataSourceIdItemList<T> extends DataSourceArrayList<T> {
    public DataSourceIdItemList() {
        super();
    }

    public DataSourceIdItemList(Collection<? extends T> items) {
        super(items);
    }

    /** Replaces the items with the given ones. */
    public void set(Collection<? extends T> items) {
        clear();
        addAll(items);
    }

    /** The item with the id, or null. */
    @Nullable
    public T findById(@Nullable String id) {
        for (T item : this) {
            if (item instanceof AbstractIdItem && ((AbstractIdItem) item).getItemId().equals(id)) return item;
        }
        return null;
    }

    /** Reads a list written with Parcel.writeList. */
    @SuppressWarnings("unchecked")
    public static <T> DataSourceIdItemList<T> createTypedDataSourceIdItemList(Parcel in, ClassLoader classLoader) {
        ArrayList<T> items = new ArrayList<>();
        in.readList(items, classLoader);
        return new DataSourceIdItemList<>(items);
    }
}

// Stands in for the IMG.LY PhotoEditor SDK's DataSourceIdItemList (ly.img.android.pesdk.ui.utils), which is not
// served: a DataSourceArrayList of items that carry an id.
package ly.img.android.pesdk.ui.utils;

import java.util.Collection;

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
}

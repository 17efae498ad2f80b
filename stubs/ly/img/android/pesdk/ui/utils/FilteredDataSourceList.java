// Stands in for the IMG.LY PhotoEditor SDK's FilteredDataSourceList (ly.img.android.pesdk.ui.utils), which is not
// served: the items of a source list that a filter accepts, rebuilt when the source, the filter or the state changes.
package ly.img.android.pesdk.ui.utils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.utils.DataSourceArrayList;

public class FilteredDataSourceList<T> extends DataSourceArrayList<T> {

    public interface ItemFilter<T> {
        boolean accept(T item);
    }

    @Nullable
    private List<T> source;
    @Nullable
    private ItemFilter<T> filter;

    public void setSource(@Nullable List<T> source) {
        this.source = source;
        invalidateWrapperList();
    }

    public void setFilter(@Nullable ItemFilter<T> filter) {
        this.filter = filter;
        invalidateWrapperList();
    }

    /** Filters the source again, after the filter's answers may have changed. */
    public void invalidateWrapperList() {
        ArrayList<T> accepted = new ArrayList<>();
        if (source != null) {
            for (T item : source) {
                if (filter == null || filter.accept(item)) accepted.add(item);
            }
        }
        clear();
        addAll(accepted);
        invalidate();
    }
}

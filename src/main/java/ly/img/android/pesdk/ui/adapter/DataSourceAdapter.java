/*
 * Shows a list of entries in a RecyclerView. Each entry supplies a layout resource, which serves
 * as the view type, and a view holder class, which is built by reflection. getItemViewType records
 * the holder class for each layout before onCreateViewHolder looks it up. Holders report
 * selection, clicks and changes back through their adapter field. The adapter keeps the selected
 * entry and re-binds the affected rows. When the data is a DataSourceArrayList, its change
 * callbacks are forwarded to RecyclerView on the main thread.
 */
package ly.img.android.pesdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * The adapter of the tool panels' lists: each entry is shown with its own layout and view holder; a
 * click selects selectable entries and goes to the click listener. A DataSourceArrayList given as
 * data is followed as it changes.
 */
public class DataSourceAdapter extends RecyclerView.Adapter<DataSourceAdapter.ViewHolder> {

    /**
     * Only reached through dispatchClick, which skips disabled entries.
     */
    public interface ItemClickListener<T extends DataSourceInterface> {
        void onItemClick(T item);
    }

    /** The view holder of one row; it is made from the row view by reflection. */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Read once from the row view's resources when the holder is built.
         */
        protected final float uiDensity;
        /**
         * Set when the holder is created and again on every bind. While it is null, the dispatch
         * methods do nothing.
         */
        @Nullable
        DataSourceAdapter adapter;

        /**
         * onCreateViewHolder looks this constructor up with getConstructor(View.class), so each
         * concrete holder needs a public constructor that takes exactly one View.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            uiDensity = itemView.getResources().getDisplayMetrics().density;
        }

        public float getUiDensity() {
            return uiDensity;
        }

        /**
         * Package-private, so only holders in this package can implement it. ItemViewHolder makes
         * it final.
         */
        abstract void bind(DataSourceInterface item);

        /**
         * Called after bind on every bind, with whether the entry equals the adapter's selection.
         */
        public abstract void setSelectedState(boolean selected);
    }

    /** The view holder of rows of one item type, with optional data made off the main thread. */
    public abstract static class ItemViewHolder<T extends DataSourceInterface, D> extends ViewHolder {
        /**
         * Looked up lazily by getStateHandler, then kept.
         */
        private StateHandler stateHandler;
        @Nullable
        private T item;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /** The editor's StateHandler of the row's context. */
        public StateHandler getStateHandler() {
            // If the context holds no StateHandler, a new one is made for the context and kept for
            // later calls.
            if (stateHandler == null) {
                try {
                    stateHandler = StateHandler.findInContext(itemView.getContext());
                } catch (StateHandler.StateHandlerNotFoundException e) {
                    stateHandler = new StateHandler(itemView.getContext());
                }
            }
            return stateHandler;
        }

        @Nullable
        public T getItem() {
            return item;
        }

        /**
         * The item is stored before any work starts, so the main-thread check can see whether the
         * holder was re-bound in the meantime. For example, a recycled holder bound to entry A and
         * then to entry B before A's data is ready now holds B, so A's late data is dropped.
         */
        @SuppressWarnings("unchecked")
        @Override
        final void bind(DataSourceInterface rawItem) {
            final T bound = (T) rawItem;
            item = bound;
            bindData(bound);
            // Runs after the holder's own bindData, so the entry's view binding comes last.
            bound.onBind(itemView);
            ThreadUtils.runOnWorkerThread(() -> {
                final D data = createAsyncData(bound);
                if (data != null) {
                    ThreadUtils.runOnMainThread(() -> {
                        // Compared by reference on the main thread, where item is also written.
                        if (item == bound) bindData(bound, data);
                    });
                }
            });
        }

        /**
         * Called synchronously on every bind, before any async data arrives.
         */
        protected abstract void bindData(T item);

        /** Data of the row that takes time (a thumbnail); null: nothing to add. Runs on a worker thread. */
        @Nullable
        protected D createAsyncData(T item) {
            return null;
        }

        /**
         * Called on the main thread with non-null data, and only if the holder still shows the
         * same entry. The default does nothing.
         */
        protected void bindData(T item, D data) {
        }

        @Override
        public void setSelectedState(boolean selected) {
        }

        /** Makes the row's entry the selected one. */
        protected void dispatchSelection() {
            // Does nothing before the holder has an adapter and a bound entry; the same holds for
            // the two methods below.
            if (adapter != null && item != null) adapter.setSelection(item);
        }

        /** Tells the list's click listener. */
        protected void dispatchOnItemClick() {
            if (adapter != null && item != null) adapter.dispatchClick(item);
        }

        /** The entry changed: its row is bound again. */
        protected void dispatchInvalidate() {
            if (adapter != null && item != null) adapter.invalidateItem(item);
        }
    }

    /**
     * Never null: setData replaces null with an empty list.
     */
    private List<? extends DataSourceInterface> data = Collections.emptyList();
    /**
     * Filled by getItemViewType and keyed by layout. If two entries share a layout but name
     * different holder classes, the class put last is the one used.
     */
    private final Map<Integer, Class<? extends ViewHolder>> holderClasses = new HashMap<>();
    /**
     * Matched with equals, both in onBindViewHolder and through indexOf.
     */
    @Nullable
    private DataSourceInterface selected;
    @Nullable
    private ItemClickListener itemClickListener;
    /**
     * Read once when the adapter is built and passed to every getLayout call.
     */
    private final String languageId = Locale.getDefault().getLanguage();

    /**
     * The list may change off the main thread, so every notification is posted there. The
     * before-removal hooks are not used. Ranges count to - from rows: from 2 and to 5 give three
     * rows starting at 2.
     */
    private final DataSourceArrayList.Callback listCallback = new DataSourceArrayList.Callback() {
        @Override
        public void beforeListItemRemoved(List<?> list, int index) {
        }

        @Override
        public void beforeListItemsRemoved(List<?> list, int from, int to) {
        }

        @Override
        public void listInvalid(List<?> list) {
            ThreadUtils.runOnMainThread(DataSourceAdapter.this::notifyDataSetChanged);
        }

        @Override
        public void listItemAdded(List<?> list, int index) {
            ThreadUtils.runOnMainThread(() -> notifyItemInserted(index));
        }

        @Override
        public void listItemChanged(List<?> list, int index) {
            ThreadUtils.runOnMainThread(() -> notifyItemChanged(index));
        }

        @Override
        public void listItemRemoved(List<?> list, int index) {
            ThreadUtils.runOnMainThread(() -> notifyItemRemoved(index));
        }

        @Override
        public void listItemsAdded(List<?> list, int from, int to) {
            ThreadUtils.runOnMainThread(() -> notifyItemRangeInserted(from, to - from));
        }

        @Override
        public void listItemsRemoved(List<?> list, int from, int to) {
            ThreadUtils.runOnMainThread(() -> notifyItemRangeRemoved(from, to - from));
        }
    };

    public DataSourceAdapter() {
    }

    /**
     * Moves the callback from the old list to the new one, so only the current list drives
     * notifications.
     */
    public void setData(@Nullable List<? extends DataSourceInterface> data) {
        if (this.data instanceof DataSourceArrayList) ((DataSourceArrayList<?>) this.data).removeCallback(listCallback);
        this.data = data != null ? data : Collections.emptyList();
        if (this.data instanceof DataSourceArrayList) ((DataSourceArrayList<?>) this.data).addCallback(listCallback);
        notifyDataSetChanged();
    }

    public void setDataSource(@Nullable List<? extends DataSourceInterface> data) {
        setData(data);
    }

    @Nullable
    public List<? extends DataSourceInterface> getData() {
        return data;
    }

    /** Binds the rows again, after the entries changed inside. */
    public void refreshData() {
        notifyDataSetChanged();
    }

    /**
     * This setter and the next two all write the same single listener.
     */
    public void setOnItemClickListener(@Nullable ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemClickListener(@Nullable ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemClick(@Nullable ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Nullable
    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    /**
     * The listener is a raw type, so any entry is passed to it unchecked.
     */
    @SuppressWarnings("unchecked")
    void dispatchClick(DataSourceInterface item) {
        if (itemClickListener != null && item.isEnabled()) itemClickListener.onItemClick(item);
    }

    /**
     * Uses the list's equals-based indexOf. Returns -1 for null or for an entry that is not in the
     * list.
     */
    public int indexOf(@Nullable DataSourceInterface item) {
        return item == null ? -1 : data.indexOf(item);
    }

    /** Selects the entry (if it is selectable; null: none) and marks its row. */
    public void setSelection(@Nullable DataSourceInterface item) {
        // A non-selectable entry leaves the current selection unchanged. Null clears the
        // selection.
        if (item != null && !item.isSelectable()) return;
        DataSourceInterface old = selected;
        selected = item;
        // Both the old and the new rows are re-bound so each can update its selected state.
        if (old != null) invalidateItem(old);
        if (item != null) invalidateItem(item);
    }

    public void setSelectedItem(@Nullable DataSourceInterface item) {
        setSelection(item);
    }

    @Nullable
    public DataSourceInterface getSelection() {
        return selected;
    }

    public int getSelectedPosition() {
        return indexOf(selected);
    }

    /** Binds the entry's row again. */
    public void invalidateItem(@Nullable DataSourceInterface item) {
        // Entries not in the list are ignored.
        int index = indexOf(item);
        if (index >= 0) notifyItemChanged(index);
    }

    public void updateItem(@Nullable DataSourceInterface item) {
        invalidateItem(item);
    }

    /**
     * The layout resource doubles as the view type that onCreateViewHolder inflates. Recording the
     * holder class here is what lets onCreateViewHolder find it.
     */
    @Override
    public int getItemViewType(int position) {
        DataSourceInterface item = data.get(position);
        int layout = item.getLayout(languageId);
        holderClasses.put(layout, item.getViewHolderClass());
        return layout;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The row is inflated with the parent's layout params but is not attached, as RecyclerView
        // attaches it itself.
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        Class<? extends ViewHolder> holderClass = holderClasses.get(viewType);
        try {
            // Any reflection failure is rethrown as a RuntimeException that names the class.
            ViewHolder holder = holderClass.getConstructor(View.class).newInstance(view);
            holder.adapter = this;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can not create view holder " + holderClass, e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DataSourceInterface item = data.get(position);
        holder.adapter = this;
        holder.bind(item);
        // Set after bind, so selection state overrides anything bindData set.
        holder.setSelectedState(item.equals(selected));
        holder.itemView.setEnabled(item.isEnabled());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}

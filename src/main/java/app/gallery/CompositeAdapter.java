/*
 * Presents several child adapters as one RecyclerView list by laying their items end to end in
 * registration order, counting only enabled children. A flat position is mapped to a child by
 * walking the enabled entries and subtracting each child's item count until the position falls
 * inside one. View holders are created by an enabled child whose ViewTypeKey lists the requested
 * type. They are bound only when the child that owns the position accepts the holder's type. Any
 * change in a child is forwarded as a full data-set change, and setAdapterEnabled also refreshes
 * the whole list.
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeAdapter extends RecyclerView.Adapter implements ItemSectionProvider {

    private final AdapterRegistry registry;

    public CompositeAdapter() {
        this.registry = new AdapterRegistry();

        // Stable ids come straight from the children through getItemId, so ids must stay unique
        // across all children for RecyclerView to track items correctly.
        setHasStableIds(true);
    }

    /**
     * Pairs a child with its enabled flag; a disabled child keeps its entry and observer but
     * contributes no items.
     */
    private static class AdapterEntry {
        private final TypedAdapter adapter;
        private boolean enabled;

        AdapterEntry(TypedAdapter adapter, boolean enabled) {
            this.adapter = adapter;
            this.enabled = enabled;
        }
    }

    /**
     * Lists the view type ids a child can create, each keyed by a name used only in log messages.
     * equals and hashCode are not overridden, so the registry map compares keys by identity.
     */
    public static class ViewTypeKey {
        // Used to debug
        private final Map<String, Integer> typeIds;

        public ViewTypeKey(Map<String, Integer> typeAcceptanceMap) {
            this.typeIds = typeAcceptanceMap;
        }

        /**
         * Linear scan over the ids; a type listed under any name matches.
         */
        public boolean matchesViewType(int viewType) {
            for (Map.Entry<String, Integer> entry : typeIds.entrySet()) {
                if (entry.getValue() == viewType) {
                    return true;
                }
            }
            return false;
        }
    }

    public abstract static class TypedAdapter<VH extends RecyclerView.ViewHolder> extends MultiSelectAdapter<VH> {
        public int cachedPosition = RecyclerView.NO_POSITION;
        /** The view type given for a position no known type matches. */
        public int defaultViewType = RecyclerView.INVALID_TYPE;

        public abstract ViewTypeKey getViewTypeKey();
        public abstract int getItemViewType(int position);
    }

    /**
     * Keeps children in registration order and by ViewTypeKey, and caches the enabled subset until
     * a change clears the cache.
     */
    private static class AdapterRegistry {

        // List containing all adapters in insertion order
        private final ArrayList<AdapterEntry> entries = new ArrayList<>();

        // Map containing all adapters keyed by their supported view types
        private final Map<ViewTypeKey, AdapterEntry> viewTypeMap = new HashMap<>();

        // Cache of only active adapters sorted by insertion order
        private ArrayList<TypedAdapter> activeCache;

        Map<ViewTypeKey, AdapterEntry> getViewTypeMap() {
            return viewTypeMap;
        }

        /**
         * Because keys compare by identity, adding a child whose key object is already present
         * replaces that map entry, while the list keeps both entries. Clearing the cache makes the
         * new child count at once.
         */
        private void addEntry(TypedAdapter adapter) {
            // Adapter are enabled as soon as they are added
            AdapterEntry entry = new AdapterEntry(adapter, true);
            viewTypeMap.put(adapter.getViewTypeKey(), entry);
            entries.add(entry);
            activeCache = null;
        }

        /**
         * Rebuilds the enabled list lazily after addEntry or setEntryEnabled cleared it, keeping
         * registration order.
         */
        private List<TypedAdapter> getActiveAdapterList() {
            if (activeCache == null) {
                activeCache = new ArrayList<>();
                for (AdapterEntry entry : entries) {
                    if (entry.enabled) {
                        activeCache.add(entry.adapter);
                    }
                }
            }
            return activeCache;
        }

        private List<AdapterEntry> getEntryList() {
            return entries;
        }

        /**
         * Matches with equals and stops at the first hit; an adapter that was never registered
         * changes nothing.
         */
        private void setEntryEnabled(RecyclerView.Adapter adapter, boolean enabled) {
            for (AdapterEntry entry : entries) {
                if (entry.adapter.equals(adapter)) {
                    entry.enabled = enabled;
                    activeCache = null;
                    break;
                }
            }
        }
    }

    /**
     * Renders the key's names as its map key set's toString, for log text only.
     */
    private String typeName(ViewTypeKey key) {
        return key.typeIds.keySet().toString();
    }

    private List<TypedAdapter> getAdapters() {
        return registry.getActiveAdapterList();
    }

    /**
     * Builds a message that lists the names of every registered key and, separately, of the
     * enabled ones. It records the message with Crashlytics as a non-fatal exception instead of
     * throwing.
     */
    private void logUnsupportedViewType(int viewType) {
        String errorMessage = "Looking for viewType: " + viewType;
        StringBuilder activeArray = new StringBuilder("Active View Types: ");
        StringBuilder supportedArray = new StringBuilder("Supported View Types: ");
        Map<ViewTypeKey, AdapterEntry> viewTypeMap = registry.getViewTypeMap();
        for (Map.Entry<ViewTypeKey, AdapterEntry> entry : viewTypeMap.entrySet()) {
            supportedArray.append(typeName(entry.getKey())).append(",");
            if (entry.getValue().enabled) {
                activeArray.append(typeName(entry.getKey())).append(",");
            }
        }
        errorMessage += " " + supportedArray + " " + activeArray;
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(errorMessage));
    }

    /**
     * Answer the current section starting from the item given.
     *
     * @param position the position to check - always consider from 0 to the end of the list
     * @return the section corresponding to the given position
     */
    @Override
    public ItemSectionProvider.SectionLabel getSection(int position) {
        // Example: with enabled children of 3 and 5 items, position 4 skips the first child (4 is
        // not below 3), becomes 1, and is answered by the second child's section for 1. A child
        // that is not a section provider gives null, and so does a negative or out-of-range
        // position.
        List<TypedAdapter> activeAdapters = getAdapters();
        for (RecyclerView.Adapter adapter : activeAdapters) {
            int adapterCount = adapter.getItemCount();
            if (position >= 0 && adapterCount > 0) {
                if (position < adapterCount) {
                    return adapter instanceof ItemSectionProvider
                            ? ((ItemSectionProvider) adapter).getSection(position)
                            : null;
                }
                position -= adapterCount;
            }
        }
        return null;
    }

    /**
     * Adds the child enabled and subscribes to its changes; no notification is sent to the list
     * here.
     */
    public void registerAdapter(TypedAdapter adapter) {
        // Add adapter entry
        registry.addEntry(adapter);
        // Register internal observer
        adapter.registerAdapterDataObserver(new ChildDataObserver());
    }

    /**
     * The entry is first added enabled and then set to the requested state; unlike
     * setAdapterEnabled, nothing is notified.
     */
    public void addAdapter(TypedAdapter adapter, boolean enabled) {
        registerAdapter(adapter);

        registry.setEntryEnabled(adapter, enabled);
    }

    @Override
    public int getItemCount() {
        int totalItems = 0;

        // Sums only the enabled children, through the cached active list.
        List<TypedAdapter> activeAdapters = getAdapters();
        for (RecyclerView.Adapter adapter : activeAdapters) {
            totalItems += adapter.getItemCount();
        }
        return totalItems;
    }

    @Override
    public long getItemId(int position) {

        // Uses the same walk as getSection; positions outside the combined range give NO_ID.
        List<TypedAdapter> activeAdapters = getAdapters();
        for (RecyclerView.Adapter adapter : activeAdapters) {
            int adapterCount = adapter.getItemCount();
            // Skip negative positions and empty adapters
            if (position >= 0 && adapterCount > 0) {
                if (position < adapterCount) {
                    return adapter.getItemId(position);
                }
                position -= adapterCount;
            }
        }

        return RecyclerView.NO_ID;
    }

    @Override
    public final int getItemViewType(int position) {
        // Stays 0 when the position lies past every enabled child. Entries are walked directly
        // with an enabled check, which gives the same order as the active cache.
        int viewType = 0;

        List<AdapterEntry> entries = registry.getEntryList();
        for (AdapterEntry entry : entries) {
            if (entry.enabled) {
                int currentSize = entry.adapter.getItemCount();

                if (position < currentSize) {
                    viewType = entry.adapter.getItemViewType(position);
                    break;
                } else {
                    position -= currentSize;
                }
            }
        }

        return viewType;
    }

    public void setAdapterEnabled(TypedAdapter adapter, boolean enabled) {

        // A full refresh is needed because every later child's positions shift by the toggled
        // child's item count.
        registry.setEntryEnabled(adapter, enabled);

        notifyDataSetChanged();
    }

    /**
     * Passes the column count to every mosaic child, enabled or not; no change notification is
     * sent.
     */
    public void notifyChildPosition(int newColumnCount) {
        List<AdapterEntry> entries = registry.getEntryList();

        for(AdapterEntry entry : entries) {
            if(entry.adapter instanceof MosaicMetadataAdapter) {
                ((MosaicMetadataAdapter) entry.adapter).setColumnCount(newColumnCount);
            }
        }
    }

    /**
     * A child's local positions are not combined positions, so every range event is widened to a
     * full refresh rather than translated.
     */
    private class ChildDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    }

    /**
     * Forward the attach event to all adapters.
     *
     * @param recyclerView the recycler view being watched.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Every registered child is told, including disabled ones.
        List<AdapterEntry> entries = registry.getEntryList();
        for (AdapterEntry entry : entries) {
            entry.adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    /**
     * Forward the detach event to other adapters.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        List<AdapterEntry> entries = registry.getEntryList();
        for (AdapterEntry entry : entries) {
            entry.adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholders come from onCreateViewHolder when no enabled child accepts a view type, and
        // they have nothing to bind.
        if (holder instanceof PlaceholderViewHolder) {
            return;
        }

        List<AdapterEntry> entries = registry.getEntryList();
        for (AdapterEntry entry : entries) {
            if (!entry.enabled) {
                continue;
            }
            int currentSize = entry.adapter.getItemCount();

            if (position < currentSize) {
                // If the owning child does not list the holder's type, the holder is left unbound
                // and no other child is tried.
                if (entry.adapter.getViewTypeKey().matchesViewType(holder.getItemViewType())) {
                    entry.adapter.onBindViewHolder(holder, position);
                }
                break;
            } else {
                position -= currentSize;
            }
        }
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewTypeMap is a HashMap, so when several keys list the type, the first enabled one in
        // its unspecified iteration order creates the holder.
        Map<ViewTypeKey, AdapterEntry> viewTypeMap = registry.getViewTypeMap();
        for (Map.Entry<ViewTypeKey, AdapterEntry> entry : viewTypeMap.entrySet()) {
            if (entry.getKey().matchesViewType(viewType)) {
                AdapterEntry adapterEntry = entry.getValue();
                if (adapterEntry.enabled) {
                    return adapterEntry.adapter.onCreateViewHolder(parent, viewType);
                }
            }
        }
        // Reached when no enabled child lists the type: the mismatch is logged and a blank view is
        // returned instead of failing.
        logUnsupportedViewType(viewType);

        // Return placeholder
        return new PlaceholderViewHolder(parent.getContext());
    }

    /**
     * Wraps an empty plain View, which onBindViewHolder skips.
     */
    private static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(Context context) {
            super(new View(context));
        }
    }
}

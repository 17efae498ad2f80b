/*
 * Keeps the ids of selected items in a sorted set capped at a maximum read once from the
 * controller customization at construction. Every selection change refreshes the whole list with
 * notifyDataSetChanged, and attempts to go past the cap show an error message instead.
 */
package app.gallery;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Basic logic for holding onto selected item ids.
 *
 * @param <VH> the RecyclerView view holder type. Agnostic.
 */
public abstract class MultiSelectAdapter<VH extends RecyclerView.ViewHolder> extends
    RecyclerView.Adapter<VH> {

    private Set<Long> selectedIds = new TreeSet<>();
    private final int maxSelectable;

    public MultiSelectAdapter() {
        maxSelectable = Controller.getInstance().getCustomization().getMaxSelectableItemsCount();
    }

    private void showMaxSelectionMessage() {
        ErrorNotifier.showErrorCode("multiselect_max_selectable_items_count_message",
            maxSelectable);
    }

    public boolean isAllSelected() {
        // Compares counts only: with 10 items and a cap of 5, selectAll leaves this false.
        return selectedIds.size() == getItemCount();
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public List<Long> getSelectedIds() {
        // A copy in ascending id order; changes to it do not affect the selection.
        List<Long> selectedIds = new ArrayList<>(this.selectedIds.size());
        selectedIds.addAll(this.selectedIds);
        return selectedIds;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public boolean isSelected(final long itemId) {
        return getSelectedIds().contains(itemId);
    }

    public void selectAll() {
        selectedIds.clear();
        final int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            final long itemId = getItemId(i);
            // Example: a cap of 3 with 5 items selects positions 0 to 2, then the check at
            // position 3 shows the message; with exactly 3 items the loop ends with no message.
            if (selectedIds.size() >= maxSelectable) {
                showMaxSelectionMessage();
                break;
            }
            selectedIds.add(itemId);
        }

        notifyDataSetChanged();
    }

    public void toggleSelection(final long itemId) {
        // single-item update
        if (selectedIds.contains(itemId)) {
            selectedIds.remove(itemId);
        } else {
            // Removing is always allowed; only adding past the cap is refused.
            if (selectedIds.size() < maxSelectable) {
                selectedIds.add(itemId);
            } else {
                showMaxSelectionMessage();
            }
        }
        notifyDataSetChanged();
    }
}

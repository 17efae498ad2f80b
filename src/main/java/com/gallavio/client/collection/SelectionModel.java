/*
 * Tracks which collection positions are selected, and whether a click selects an item or opens it.
 * Outside selection mode a click opens the item through the listener; inside it a click toggles
 * the item. Each method that changes the index list ends by calling the onSelectionChanged hook.
 */
package com.gallavio.client.collection;

import com.gallavio.client.ui.view.ThumbnailView;

import java.util.ArrayList;
import java.util.List;

public class SelectionModel {

    private boolean selectionMode = false;
    /**
     * Holds boxed positions. getSelectedIndexes hands out this live list, not a copy.
     */
    private final List<Integer> selectedIndexes = new ArrayList<>();
    private final ItemCollection collection;
    private final CollectionItemListener listener;

    public SelectionModel(ItemCollection collection, CollectionItemListener listener) {
        this.collection = collection;
        this.listener = listener;
    }

    private void openItem(int i) {
        if (listener != null) {
            listener.openCollectionItem(i);
        }
    }

    public void clearSelection() {
        selectedIndexes.clear();
        onSelectionChanged();
    }

    public List<Integer> getSelectedIndexes() {
        return selectedIndexes;
    }

    public int getSelectedCount() {
        return selectedIndexes.size();
    }

    public boolean isSelected(int index) {
        return selectedIndexes.contains(index);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Outside selection mode a click opens the item, and with a null listener it does nothing.
     */
    public void onItemClick(int index, ThumbnailView view) {
        if (isSelectionMode()) {
            updateSelection(index, view, !isSelected(index));
        } else {
            openItem(index);
        }
    }

    /**
     * Enters selection mode if needed and never deselects, so a repeated call changes nothing.
     */
    public void selectItem(int index, ThumbnailView view) {
        if (!isSelectionMode()) {
            setSelectionMode(true);
        }
        if (!isSelected(index)) {
            updateSelection(index, view, true);
        }
    }

    /**
     * Adds only positions that are missing, so no duplicates arise. Unlike updateSelection, it
     * updates no views.
     */
    public void selectAll() {
        for (int i = 0; i < collection.getItemsCount(); i++) {
            if (!selectedIndexes.contains(i)) {
                selectedIndexes.add(i);
            }
        }
        onSelectionChanged();
    }

    protected void updateSelection(int index, ThumbnailView view, boolean isSelected) {
        view.setItemSelected(isSelected);
        if (isSelected) {
            selectedIndexes.add(index);
        } else {
            // The cast selects remove(Object). remove(int) would delete by position, so index 5 in
            // [2, 5] would throw IndexOutOfBoundsException.
            selectedIndexes.remove((Integer) index);
        }
        onSelectionChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Called after each change to the selection list; it does nothing here.
     */
    protected void onSelectionChanged() {

    }
}

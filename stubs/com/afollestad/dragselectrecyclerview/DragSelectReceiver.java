// Stand-in for drag-select-recyclerview's DragSelectReceiver (com.afollestad:drag-select-recyclerview),
// which Maven Central does not serve: the list that a drag selects items of.
package com.afollestad.dragselectrecyclerview;

public interface DragSelectReceiver {

    boolean isIndexSelectable(int index);

    boolean isSelected(int index);

    void setSelected(int index, boolean selected);
}

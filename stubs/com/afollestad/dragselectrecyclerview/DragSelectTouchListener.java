// Stand-in for drag-select-recyclerview's DragSelectTouchListener (com.afollestad:drag-select-recyclerview),
// which Maven Central does not serve. Once made active at an item, dragging a finger over the list
// selects the range from that item to the one under the finger (items leaving the range are
// unselected), and a finger in the top or bottom hotspot scrolls the list. Lifting the finger ends
// the drag.
package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Consumer;

public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    private final DragSelectReceiver receiver;
    private final int scrollStep;
    private Mode mode = Mode.RANGE;
    private Consumer<Boolean> dragSelectionListener;
    private int hotspotHeight;
    private int hotspotOffsetTop;
    private int hotspotOffsetBottom;
    private boolean active;
    private int initialSelection = -1;
    private int lastSelection = -1;

    private DragSelectTouchListener(Context context, DragSelectReceiver receiver) {
        this.receiver = receiver;
        this.scrollStep = (int) (16 * context.getResources().getDisplayMetrics().density);
    }

    public static DragSelectTouchListener create(Context context, DragSelectReceiver receiver,
                                                 Consumer<DragSelectTouchListener> config) {
        DragSelectTouchListener listener = new DragSelectTouchListener(context, receiver);
        if (config != null) {
            config.accept(listener);
        }
        return listener;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Told true when a drag starts and false when it ends. */
    public void onDragSelectionChanged(Consumer<Boolean> listener) {
        this.dragSelectionListener = listener;
    }

    public void setHotspotHeight(int hotspotHeight) {
        this.hotspotHeight = hotspotHeight;
    }

    public void setHotspotOffsetTop(int hotspotOffsetTop) {
        this.hotspotOffsetTop = hotspotOffsetTop;
    }

    public void setHotspotOffsetBottom(int hotspotOffsetBottom) {
        this.hotspotOffsetBottom = hotspotOffsetBottom;
    }

    /**
     * Starts a drag at initialSelection (selecting it), or ends the current one. Returns whether
     * the listener is active afterwards.
     */
    public boolean setIsActive(boolean active, int initialSelection) {
        if (active && !receiver.isIndexSelectable(initialSelection)) {
            return this.active;
        }
        this.active = active;
        this.initialSelection = active ? initialSelection : -1;
        this.lastSelection = this.initialSelection;
        if (active) {
            receiver.setSelected(initialSelection, true);
        }
        if (dragSelectionListener != null) {
            dragSelectionListener.accept(active);
        }
        return this.active;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
        return active;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
        if (!active) {
            return;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setIsActive(false, 0);
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return;
        }
        float y = event.getY();
        if (hotspotHeight > 0) {
            if (y < hotspotOffsetTop + hotspotHeight) {
                recyclerView.scrollBy(0, -scrollStep);
            } else if (y > recyclerView.getHeight() - hotspotOffsetBottom - hotspotHeight) {
                recyclerView.scrollBy(0, scrollStep);
            }
        }
        View child = recyclerView.findChildViewUnder(event.getX(), y);
        if (child == null) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION || position == lastSelection) {
            return;
        }
        selectRange(position);
        lastSelection = position;
    }

    /** In RANGE mode everything between the start and the current item ends up selected. */
    private void selectRange(int current) {
        int oldLow = Math.min(initialSelection, lastSelection);
        int oldHigh = Math.max(initialSelection, lastSelection);
        int newLow = Math.min(initialSelection, current);
        int newHigh = Math.max(initialSelection, current);
        for (int i = oldLow; i <= oldHigh; i++) {
            if ((i < newLow || i > newHigh) && receiver.isIndexSelectable(i)) {
                receiver.setSelected(i, false);
            }
        }
        for (int i = newLow; i <= newHigh; i++) {
            if (receiver.isIndexSelectable(i) && !receiver.isSelected(i)) {
                receiver.setSelected(i, true);
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

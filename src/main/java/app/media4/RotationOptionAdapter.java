/*
 * Shows a fixed row of four photo-editor buttons: rotate left, rotate right, flip vertical and
 * flip horizontal, each tied to its adapter position. Each holder binds a label and a top icon
 * from its position. On click, it maps its current position back to an EditorRotationOption and
 * passes it to the registered listener. The position constants are the single mapping shared by
 * binding, click dispatch and the item count.
 */
package app.media4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.rotation.EditorRotationOption;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;

/**
 * Adapter for the photo editor's rotate and flip option buttons.
 */
public class RotationOptionAdapter extends RecyclerView.Adapter {

    /**
     * A [ViewHolder] describing an item view and metadata about its place within a [RecyclerView].
     */
    private class RotationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final Button button;

        RotationViewHolder(View itemView) {
            super(itemView);
            // The holder is its button's click listener, registered once here, so rebinding to a
            // new position needs no new listener.
            this.button = (Button)itemView.findViewById(ResourceIds.rotation_option_button);
            this.button.setOnClickListener(this);
        }

        private void dispatchOption(EditorRotationOption option) {
            // With no listener set, clicks are dropped.
            if (listener != null) {
                listener.onRotationChosen(option);
            }
        }

        private int getIconResId(int index) {
            switch (index) {
                case rotateLeftIndex:
                    return DrawableIds.rotate_left;
                case rotateRightIndex:
                    return DrawableIds.rotate_right;
                case flipVerticalIndex:
                    return DrawableIds.flip_vertical;
                case flipHorizontalIndex:
                    return DrawableIds.flip_horizontal;
                default:
                    // Only positions 0 to 3 are valid; getItemCount keeps bound positions in that
                    // range.
                    throw new RuntimeException("Illegal option");
            }
        }

        private int getLabelResId(int index) {
            switch (index) {
                case rotateLeftIndex:
                    return StringIds.rotate_left;
                case rotateRightIndex:
                    return StringIds.rotate_right;
                case flipVerticalIndex:
                    return StringIds.flip_vertical;
                case flipHorizontalIndex:
                    return StringIds.flip_horizontal;
                default:
                    throw new RuntimeException("Illegal option");
            }
        }

        void bind(int index) {
            this.button.setText(getLabelResId(index));
            // The icon goes in the top slot, above the label, at the drawable's intrinsic size.
            this.button.setCompoundDrawablesWithIntrinsicBounds(0, getIconResId(index), 0, 0);
        }

        @Override
        public void onClick(View view) {
            // Uses the holder's current position at click time, not the one it was bound with; a
            // position that matches no case, such as RecyclerView.NO_POSITION, does nothing.
            switch (getAdapterPosition()) {
                case rotateLeftIndex:
                    dispatchOption(EditorRotationOption.ROTATE_LEFT);
                    break;
                case rotateRightIndex:
                    dispatchOption(EditorRotationOption.ROTATE_RIGHT);
                    break;
                case flipVerticalIndex:
                    dispatchOption(EditorRotationOption.FLIP_VERTICAL);
                    break;
                case flipHorizontalIndex:
                    dispatchOption(EditorRotationOption.FLIP_HORIZONTAL);
                    break;
            }
        }
    }

    private final int rotateLeftIndex = 0;
    private final int rotateRightIndex = 1;
    private final int flipVerticalIndex = 2;
    private final int flipHorizontalIndex = 3;
    /**
     * Must stay equal to the number of index constants above; a larger count makes binding throw.
     */
    private final int optionCount = 4;

    /**
     * Position whose item view is shown in the selected state when bound.
     */
    private int selectedPosition = 0;
    private RotationListener listener;

    /**
     * Set an instance of a class that will handle rotation option selection events.
     *
     * @param listener an instance of [RotationListener].
     */
    public void setListener(RotationListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.optionCount;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches item views itself.
        View itemView = LayoutInflater
            .from(parent.getContext())
            .inflate(LayoutIds.rotation_option_item, parent, false);

        return new RotationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        RotationViewHolder vh = (RotationViewHolder)holder;
        // Selection state is set again on every bind because holders are recycled across
        // positions.
        vh.itemView.setSelected(this.selectedPosition == position);
        vh.bind(position);
    }
}

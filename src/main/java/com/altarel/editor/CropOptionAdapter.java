/*
 * Shows six fixed crop choices in a RecyclerView and tracks which one is selected. Each row is a
 * label above a box whose size previews the crop shape. Adapter positions double as option codes 0
 * to 5, so the same int picks the label, the preview size and the ratio. A click on a row moves
 * the selection, asks the RecyclerView to rebind the old and new rows so their selected state
 * updates, and then reports the new ratio and label to the listener. The image aspect ratio and
 * cell size come from the setters and are read at bind time.
 */
package com.altarel.editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

public class CropOptionAdapter extends RecyclerView.Adapter 
{
    /**
     * Option codes equal adapter positions, since getItemCount returns optionCount and bind
     * receives the position unchanged. These fields have constant initialisers, so they are
     * constant variables and can serve as switch case labels.
     */
    private final int customOption = 0; // Custom
    private final int originalOption = 1; // Original
    private final int squareOption = 2; // Square
    private final int ratio4x3Option = 3; // 4:3 aspect ratio
    private final int ratio6x4Option = 4; // 6:4 aspect ratio
    private final int ratio16x9Option = 5; // 16:9 aspect ratio
    private final int optionCount = 6;
    /**
     * Starts on the custom option, so that row shows as selected before any click.
     */
    private int selectedOption = customOption;
    /**
     * Held weakly, so the adapter does not keep the listener alive. onClick dereferences this
     * field without a null check, so setListener has to run before the first click.
     */
    private WeakReference<CropListener> listenerRef;
    /**
     * Width divided by height of the image, used for the Original preview and reported as its
     * ratio; 1.0 until set.
     */
    private float aspectRatio = 1.0f;
    private int cellSize = 1;


    public interface CropListener
    {
        void onCropChanged(final float ratio, final String name);
    }


    /**
     * Only stores the value; rows already bound keep their old preview size until they are
     * rebound.
     */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }


    /**
     * Edge length in pixels of the largest preview box; with the default of 1, previews stay one
     * pixel wide unless this is set before binding.
     */
    public void setCellSize(int size) {
        cellSize = size;
    }


    @Override
    public int getItemCount() {
        return optionCount;
    }


    public void setListener(final CropListener listener) {
        listenerRef = new WeakReference<>(listener);
    }


    /**
     * Each holder is its own row click listener and, as an inner class, reads and updates the
     * adapter's selection fields directly.
     */
    private class CropOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView labelView;
        final View previewView;


        CropOptionHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            labelView = itemView.findViewById(ResourceIds.cropLabel);
            previewView = itemView.findViewById(ResourceIds.cropPreview);
        }

        /**
         * Every shape keeps its longer side at cellSize. For example, with cellSize 100, Custom
         * gives 100x70, 6:4 gives 100x66 and 16:9 gives 100x56, since 56.25 truncates to 56.
         * Original with aspectRatio 1.5 gives 100x66, and with 0.75 gives 75x100.
         */
        private void applyPreviewSize(final View preview, int option) {
            ConstraintLayout.LayoutParams cropLayoutParams = (ConstraintLayout.LayoutParams) preview.getLayoutParams();

            // The default background is set first, so a recycled row that last showed Custom loses
            // the custom background.
            preview.setBackgroundResource(DrawableIds.cropPreviewBackground);

            switch (option) {
                case customOption: {
                    cropLayoutParams.width = cellSize;
                    cropLayoutParams.height = (int)(cellSize * 0.7f);
                    preview.setBackgroundResource(DrawableIds.cropPreviewCustomBackground);
                    break;
                }
                case originalOption: {
                    if (aspectRatio > 1.0f) {
                        cropLayoutParams.width = cellSize;
                        cropLayoutParams.height = (int)(cellSize / aspectRatio);
                    } else {
                        cropLayoutParams.width = (int)(cellSize * aspectRatio);
                        cropLayoutParams.height = cellSize;
                    }
                    break;
                }
                case squareOption: {
                    cropLayoutParams.width = cellSize;
                    cropLayoutParams.height = cellSize;
                    break;
                }
                case ratio4x3Option: {
                    cropLayoutParams.width = cellSize;
                    cropLayoutParams.height = (int)(cellSize / 1.3333333333f);
                    break;
                }
                case ratio6x4Option: {
                    cropLayoutParams.width = cellSize;
                    cropLayoutParams.height = (int)(cellSize / 1.5f);
                    break;
                }
                case ratio16x9Option: {
                    cropLayoutParams.width = cellSize;
                    cropLayoutParams.height = (int)(cellSize / 1.7777777777f);
                    break;
                }
                // Reached only for positions outside 0 to 5, which getItemCount rules out.
                default:
                    throw new RuntimeException("Illegal option");
            }
        }

        private String getRatioLabel(int option) {
            switch (option) {
                case customOption: return "Custom";
                case originalOption: return "Original";
                case squareOption: return "Square";
                case ratio4x3Option: return "4:3";
                case ratio6x4Option: return "6:4";
                case ratio16x9Option: return "16:9";
                default:
                    throw new IllegalArgumentException("Illegal crop option");
            }
        }

        /**
         * Width over height for each option. Custom reports -1 in place of a ratio, and Original
         * passes through whatever setAspectRatio stored.
         */
        private float getRatioValue(int option) {
            switch (option) {
                case customOption: return -1;
                case originalOption: return aspectRatio;
                case squareOption: return 1.0f;
                case ratio4x3Option: return 1.333333333f;
                case ratio6x4Option: return 1.5f;
                case ratio16x9Option: return 1.777777777f;
                default:
                    throw new RuntimeException("Illegal option");
            }
        }


        private int getOptionTitleId(int option) {
            switch (option) {
                case customOption: return ResourceIds2.cropCustom;
                case originalOption: return ResourceIds2.cropOriginal;
                case squareOption: return ResourceIds2.cropSquare;
                case ratio4x3Option: return ResourceIds2.crop4x3;
                case ratio6x4Option: return ResourceIds2.crop6x4;
                case ratio16x9Option: return ResourceIds2.crop16x9;
                default:
                    throw new RuntimeException("Illegal option");
            }
        }


        /**
         * The visible label comes from a string resource, while getRatioLabel's fixed text goes
         * only to the listener.
         */
        void bind(final int position) {
            labelView.setText(getOptionTitleId(position));
            applyPreviewSize(previewView, position);
        }


        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == -1) {
                return; // no valid position - the item is no longer attached to the RecyclerView
            }

            // The rebinds requested below run on a later layout pass, once selectedOption already
            // holds this value, so onBindViewHolder marks the new row selected and the old one
            // not.
            int newOption = getAdapterPosition();
            if (newOption == selectedOption) {
                return; // do not change the crop (the same type was selected)
            }

            // disable the previous crop type
            notifyItemChanged(selectedOption);

            // enable the new crop type
            notifyItemChanged(newOption);

            // update the selected crop type
            selectedOption = newOption;

            // notify listener
            CropListener listener = listenerRef.get();
            // Skipped if the listener has already been garbage-collected.
            if (listener != null) {
                listener.onCropChanged(getRatioValue(selectedOption), getRatioLabel(selectedOption));
            }
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CropOptionHolder viewHolder = (CropOptionHolder)holder;

        // Selected state is refreshed on every bind, which is how the notifyItemChanged calls in
        // onClick update the highlight.
        viewHolder.itemView.setSelected(selectedOption == position);
        viewHolder.bind(position);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false, because RecyclerView attaches rows itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.cropOptionItem, viewGroup, false);

        return new CropOptionHolder(view);
    }
}

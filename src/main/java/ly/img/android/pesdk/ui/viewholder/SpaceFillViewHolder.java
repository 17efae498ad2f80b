/*
 * Sizes a spacer row to its SpaceItem's pixel width; the Void data type means there is no
 * thumbnail step.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.panels.item.SpaceItem;

/**
 * A gap between list entries, as wide as its item says.
 */
public class SpaceFillViewHolder extends DataSourceAdapter.ItemViewHolder<SpaceItem, Void> {

    @Keep
    public SpaceFillViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void bindData(SpaceItem item) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        // Params are null before the view has any, and then the width stays as laid out; the
        // height is never changed.
        if (params != null) {
            params.width = item.getSizeInPx();
            itemView.setLayoutParams(params);
        }
    }
}

/*
 * Binds an AbstractItem to a list row in two steps: bindData(item) sets the title and the dimming
 * and clears the icon, then bindData(item, thumbnail) shows what createAsyncData returned. Clicks
 * and selection both go through the content view, so a layout's highlight belongs on that view.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cropresources.ToolPanelViewIds;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.panels.item.AbstractItem;

/**
 * The row of a plain list entry: its title and its thumbnail, which is loaded off the main thread; a
 * click selects the entry and goes to the list's listener.
 */
public class DefaultViewHolder extends DataSourceAdapter.ItemViewHolder<AbstractItem, Bitmap> implements View.OnClickListener {
    @Nullable
    private final View contentHolder;
    @Nullable
    private final TextView label;
    @Nullable
    private final ImageView icon;

    @Keep
    public DefaultViewHolder(@NonNull View itemView) {
        super(itemView);
        View holder = itemView.findViewById(ToolPanelViewIds.contentHolder);
        // Layouts without a contentHolder view use the whole row instead, so contentHolder is
        // never null once the constructor has run.
        contentHolder = holder != null ? holder : itemView;
        label = itemView.findViewById(ToolPanelViewIds.label);
        icon = itemView.findViewById(ToolPanelViewIds.icon);
        contentHolder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

    @Override
    protected void bindData(AbstractItem item) {
        if (label != null) label.setText(item.getTitle2());
        // Clears the earlier thumbnail so the row shows no old image until the new one is bound.
        if (icon != null) icon.setImageDrawable(null);
        // Alpha is set in both cases because the row keeps whatever alpha it last had.
        itemView.setAlpha(item.isEnabled() ? 1f : 0.5f);
    }

    @Nullable
    @Override
    protected Bitmap createAsyncData(AbstractItem item) {
        // Asks for a 48 dp square; at a uiDensity of 2.5 that is 120 px.
        return item.getThumbnailOfSize(Math.round(48 * uiDensity));
    }

    @Override
    protected void bindData(AbstractItem item, Bitmap thumbnail) {
        // The thumbnail may be null, which leaves the icon empty.
        if (icon != null) icon.setImageBitmap(thumbnail);
    }

    @Override
    public void setSelectedState(boolean selected) {
        if (contentHolder != null) contentHolder.setSelected(selected);
    }
}

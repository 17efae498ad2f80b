/*
 * RecyclerView holder whose public fields (label text, action menu, item id and thumbnail) are
 * filled in by whoever creates it, not by the constructor.
 */
package app.gallery;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.ui.view.ThumbnailView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public TextView label;

    public ActionMenuView menu;

    public long itemId;

    public ThumbnailView thumbnail;

    public ItemViewHolder(View v) {
        super(v);
    }
}

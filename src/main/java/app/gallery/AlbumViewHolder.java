/*
 * Holds an album card's extra views on top of the shared item holder, plus a helper that shows or
 * hides the thumbnail area.
 */
package app.gallery;

import android.view.View;
import android.widget.TextView;

public class AlbumViewHolder extends ItemViewHolder {

    public TextView itemCountText;
    public View thumbnailContainer;
    public TextView dateText;

    public AlbumViewHolder(View itemView) {
        super(itemView);
    }

    public void setThumbnailVisible(boolean visible) {
        thumbnailContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

/*
 * Plain metadata adapter that passes its settings, loader, sectioning and playability to the base
 * class and uses each item's own grid view as the thumbnail view.
 */
package app.gallery;

import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;

import views.MyConnectionsView;
import views.RangeUtils;

public class DefaultThumbnailAdapter extends MediaMetadataAdapter {

    public DefaultThumbnailAdapter(
            MyConnectionsView settings,
            ThumbnailLoader loader, SectionFactory sectionize,
            boolean playable) {
        super(settings, loader, sectionize, playable);
    }


    @Override
    protected ThumbnailView createThumbnailView(RangeUtils item) {
        return item.getGridView();
    }
}

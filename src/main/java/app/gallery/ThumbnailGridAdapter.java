/*
 * MediaMetadataAdapter subclass that only chooses the thumbnail view for each cell, the factory's
 * list view; the selection flag and everything else pass straight to the parent.
 */
package app.gallery;

import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;

import views.MyConnectionsView;
import views.RangeUtils;

public class ThumbnailGridAdapter extends MediaMetadataAdapter {

    public ThumbnailGridAdapter(MyConnectionsView dataSource, ThumbnailLoader loader, SectionFactory sectionFactory, boolean enableSelection) {
        super(dataSource, loader, sectionFactory, enableSelection);
    }

    @Override
    protected ThumbnailView createThumbnailView(RangeUtils factory) {
        return factory.getListView();
    }
}

/*
 * Grid adapter variant that uses the factory's detail view for each thumbnail, turns selection on,
 * and reads each item's metadata from a FamilyItemsMetadata lookup by item id.
 */
package app.gallery;

import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;

import app.family.FamilyItemsMetadata;

import views.MyConnectionsView;
import views.RangeUtils;

public class AlbumGridAdapter extends ThumbnailGridAdapter {

    private final FamilyItemsMetadata storage = new FamilyItemsMetadata();

    public AlbumGridAdapter(MyConnectionsView dataSource, ThumbnailLoader loader, SectionFactory sectionFactory) {
        super(dataSource, loader, sectionFactory, true);
    }

    @Override
    protected ThumbnailView createThumbnailView(RangeUtils factory) {
        return factory.getDetailView();
    }

    @Override
    public Record getMetadata(Long itemId) {
        // Each call goes straight to storage, and this adapter keeps no copy of the returned row.
        return storage.getItemRow(itemId);
    }
}

package app.gallery;

import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;

import app.family.FamilyItemsMetadata;

import com.gallavio.client.storage.Table;
import app.grid.ThumbnailFactory;

/**
 * Album grid whose selection is always on, and whose metadata rows come from FamilyItemsMetadata
 * rather than from the base adapter.
 */
public class AlbumGridAdapter extends ThumbnailGridAdapter {

    private final FamilyItemsMetadata storage = new FamilyItemsMetadata();

    public AlbumGridAdapter(Table table, ThumbnailLoader loader, SectionFactory sectionFactory) {
        // The true argument turns selection on for every album grid.
        super(table, loader, sectionFactory, true);
    }

    @Override
    protected ThumbnailView createThumbnailView(ThumbnailFactory factory) {
        return factory.albumView();
    }

    @Override
    public Record getMetadata(Long itemId) {
        return storage.getItemRow(itemId);
    }
}

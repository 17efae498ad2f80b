package app.gallery;

import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;

import com.gallavio.client.storage.Table;
import app.grid.ThumbnailFactory;

/**
 * Grid adapter that uses the factory's default thumbnail view; subclasses override
 * createThumbnailView to use another kind.
 */
public class ThumbnailGridAdapter extends MediaMetadataAdapter {

    public ThumbnailGridAdapter(Table table, ThumbnailLoader loader, SectionFactory sectionFactory, boolean enableSelection) {
        super(table, loader, sectionFactory, enableSelection);
    }

    @Override
    protected ThumbnailView createThumbnailView(ThumbnailFactory factory) {
        return factory.defaultView();
    }
}

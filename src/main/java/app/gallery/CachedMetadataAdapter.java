/*
 * Mosaic metadata adapter whose item records come from a FamilyItemsMetadata store it creates
 * itself, not from a table set on the adapter. Because usesCachedMetadata returns true, two-column
 * mosaic cells skip the cursor and record aspect-ratio reads and are sized from the local
 * thumbnail file.
 */
package app.gallery;

import app.family.FamilyItemsMetadata;

import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailLoader;

import views.MyConnectionsView;

/**
 * Populates metadata item cells in a mosaic configuration. Grabs metadata-related information from
 * the local store.
 */
public class CachedMetadataAdapter extends MosaicMetadataAdapter {

    private final FamilyItemsMetadata metadataStore;

    public CachedMetadataAdapter(MyConnectionsView dataSource,
        ThumbnailLoader dataPacker,
        MediaMetadataAdapter.SectionFactory sectionFactory,
        int columnCount
    ) {
        super(dataSource, dataPacker, sectionFactory, true, columnCount);
        metadataStore = new FamilyItemsMetadata();
    }

    @Override public Record getMetadata(Long id) {
        return metadataStore.getItemRow(id);
    }

    @Override protected boolean usesCachedMetadata() {
        return true;
    }
}

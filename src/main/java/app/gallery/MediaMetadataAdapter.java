/*
 * Base adapter that maps each item to a metadata Record and from it builds thumbnail cells,
 * section labels and view types. View types come from the title at a position via typeIds, and
 * onCreateViewHolder turns a view type back into a title to ask the data source for that media
 * type's views, leaving the pick to createThumbnailView in a subclass. Records come from the table
 * set with setTable unless a subclass overrides getMetadata.
 */
package app.gallery;

import android.view.ViewGroup;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Logger;

import app.mediametadata.MediaMetadataUtils;

import views.MyConnectionsView;
import views.RangeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates item views from a {@link MyConnectionsView} and binds them to metadata {@link Record}s.
 */
public abstract class MediaMetadataAdapter extends ThumbnailCursorAdapter implements ItemSectionProvider {

    private static final String TAG_LOG = "MediaMetadataRVAdapter";
    /**
     * Shared by all instances: the titles picture, video, audio and file map to view types 1 to 4,
     * and the table is read in both directions.
     */
    protected static final Map<String, Integer> typeIds = new HashMap<>();

    private final MyConnectionsView dataSource;
    private final ThumbnailLoader thumbnailFactory;
    private SectionFactory sectionFactory;

    private Table table = null;

    static {
        typeIds.put("picture", 1);
        typeIds.put("video", 2);
        typeIds.put("audio", 3);
        typeIds.put("file", 4);
    }

    public MediaMetadataAdapter(MyConnectionsView dataSource, ThumbnailLoader dataPacker,
        SectionFactory sectionFactory, boolean queryLogicalCallersC) {
        super(null, queryLogicalCallersC);
        this.dataSource = dataSource;
        this.thumbnailFactory = dataPacker;
        this.sectionFactory = sectionFactory;
    }

    public Record getMetadata(Long id) {
        // Returns null until setTable has been called.
        return table != null ? MediaMetadataUtils.findItemByKey(id, table) : null;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        String titleForType = null;
        // Reverse lookup by linear scan; a view type not in the table leaves a holder with a null
        // thumbnail view.
        for (Map.Entry<String, Integer> entry : typeIds.entrySet()) {
            if (entry.getValue() == viewType) {
                titleForType = entry.getKey();
                break;
            }
        }
        ThumbnailView tv = titleForType != null ? createThumbnailView(dataSource.forMediaType(titleForType))
            : null;
        return new ThumbnailViewHolder(tv);
    }

    protected abstract ThumbnailView createThumbnailView(RangeUtils streamChoice);

    public void setSectionFactory(SectionFactory s) {
        sectionFactory = s;
    }

    public void setTable(Table t) {
        table = t;
    }

    @Override
    public ItemSectionProvider.SectionLabel getSection(int position) {
        if (sectionFactory != null) {
            try {
                Record it = getMetadata(getItemId(position));
                // Null when no record exists for the item id; a factory failure is logged and also
                // yields null.
                return it != null ? sectionFactory.createSection(it) : null;
            } catch (Exception e) {
                Logger.errorWithCause(TAG_LOG, "Failed to create section for item at position:"
                    + " " + position, e);
                return null;
            }
        }
        return null;
    }

    @Override
    public final int getItemViewType(int position) {
        try {
            String title = getTitleAt(position);
            // A title absent from the table makes get return null, and unboxing it throws; the
            // catch turns that into defaultViewType, so a title such as "document" gets the
            // default type.
            return typeIds.get(title);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG,
                () -> describeViewTypeError(position),
                e);
            return defaultViewType;
        }
    }

    private static String describeViewTypeError(int position) {
        return "Issue in getItemViewType at position "
            + position;
    }

    @Override public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        return new CompositeAdapter.ViewTypeKey(typeIds);
    }

    @Override
    protected io.reactivex.rxjava3.disposables.Disposable createThumbnailTask(ThumbnailView view, Long id,
        ThumbnailView.ItemToken triageResult, Object loaderToken) {
        try {
            Record data = getMetadata(id);
            if (data != null) {
                // The loader's disposable is returned as the task handle; null means no load was
                // started, either for lack of a record or after a logged failure.
                return thumbnailFactory.startLoading(view, data, triageResult);
            }
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, "Failed to bind metadata", e);
        }
        return null;
    }

    public interface SectionFactory {

        ItemSectionProvider.SectionLabel createSection(Record data);
    }
}

/*
 * Lays out metadata cells for a staggered grid. With more than two columns every cell is a square
 * whose side is the measured width divided by the column count; with one or two columns the cell
 * keeps that width and takes its height from the item's aspect ratio, read from the cursor, then
 * the record, then the local thumbnail file's pixel size. The RecyclerView is captured on attach
 * because sizing needs its width.
 */
package app.gallery;

import android.graphics.BitmapFactory;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Logger;

import views.MyConnectionsView;
import views.RangeUtils;

/**
 * Populates metadata item cells in a mosaic configuration.
 */
public class MosaicMetadataAdapter extends MediaMetadataAdapter {
    private static final String TAG_LOG = "MosaicMediaMetadataRVAdapter";
    private int columnCount;

    private RecyclerView recyclerView;

    public MosaicMetadataAdapter(MyConnectionsView dataSource,
        ThumbnailLoader dataPacker,
        SectionFactory sectionFactory,
        boolean addMobileConnectBroadcastReceiver,
        int columnCount) {
        super(dataSource, dataPacker, sectionFactory, addMobileConnectBroadcastReceiver);
        this.columnCount = columnCount;
    }

    @Override
    protected void onPrepareHolder(ThumbnailViewHolder vh, int position) {
        // Requires the adapter to be attached; before that recyclerView is null.
        int totalWidth = recyclerView.getMeasuredWidth();
        int defaultSquareSide = totalWidth / columnCount;
        if (columnCount > 2) { // more than two columns: square cells
            vh.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(defaultSquareSide, defaultSquareSide));
        } else { // aspect ratio from the cursor or the metadata, else from the thumbnail file
            long itemId = getItemId(position);
            // A zero side, as before the view is measured, leaves the cell's layout params
            // unchanged.
            if (defaultSquareSide > 0) {
                double aspectRatioDouble = 0.0;
                if (!usesCachedMetadata()) {
                    try {
                         // A failed read is logged at debug level and leaves the ratio at 0, which
                         // moves on to the next source.
                         aspectRatioDouble = ScaleFactor.percentToRatio(cursor.getLong(cursor.getColumnIndex("thumbnail_aspect_ratio")));
                    } catch (Exception e) {
                        Logger.debugWith(TAG_LOG, () -> describeTupleError(e));
                    }
                }
                double target = 0.0;
                if (Double.compare(aspectRatioDouble, target) == 0) { // no aspect ratio read yet
                    Record it = getMetadata(itemId);
                    if (!usesCachedMetadata()) {
                        try {
                            aspectRatioDouble = ScaleFactor.percentToRatio(it.getLong(it.getColumnIndex("thumbnail_aspect_ratio")));
                        } catch (Exception e) {
                            Logger.debugWith(TAG_LOG, () -> describeTupleError(e));
                        }
                    }
                    if (Double.compare(aspectRatioDouble, target) == 0) {
                        // read the size of the local thumbnail file
                        ThumbnailsProvider.ThumbnailInfo info = ThumbnailsProvider.getLocalThumbnailInfo(it);
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // Decodes only the image bounds into outWidth and outHeight, without
                        // allocating the bitmap.
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(info.thumbnailPath, opt);
                        double height = opt.outHeight;
                        double width = opt.outWidth;
                        // From here the variable holds the cell height, not a ratio. Example: side
                        // 540 and a 400 by 300 thumbnail give 300 * 540 / 400 = 405; a width of 0
                        // or less, as when decoding fails, gives a 540 square.
                        aspectRatioDouble = width > target ? height * (defaultSquareSide / width) : defaultSquareSide;
                    } else {
                        // Example: side 540 and a ratio of 1.5 give a height of 360.
                        aspectRatioDouble = defaultSquareSide / aspectRatioDouble;
                    }
                } else {
                    aspectRatioDouble = defaultSquareSide / aspectRatioDouble;
                }
                // The cast truncates the height toward zero.
                vh.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(defaultSquareSide, (int) aspectRatioDouble));
            }
        }
    }

    private static String describeTupleError(Exception e) {
        return "Exception while reading from tuple: "
            + e.getMessage();
    }


    @Override protected ThumbnailView createThumbnailView(RangeUtils streamChoice) {
        return streamChoice.getLargeView();
    }

    public void setColumnCount(int columnCount) {
        // Read on the next onPrepareHolder; it must stay positive since it divides the measured
        // width.
        this.columnCount = columnCount;
    }

    /**
     * Whether metadata comes from a local cache; if so the aspect ratio is not read from the
     * cursor or the record.
     */
    protected boolean usesCachedMetadata() {
        return false;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }
}

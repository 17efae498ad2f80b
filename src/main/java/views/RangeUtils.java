package views;

import com.gallavio.client.ui.view.ThumbnailView;

/**
 * A media type's thumbnail views, one per layout; each call builds a new view.
 */
public interface RangeUtils {
    ThumbnailView getSmallView();

    ThumbnailView getPreviewView();

    ThumbnailView getGridView();

    ThumbnailView getListView();

    ThumbnailView getDetailView();

    ThumbnailView getLargeView();

    ThumbnailView getCompactView();
}

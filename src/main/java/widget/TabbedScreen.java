package widget;

import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * A widget made of tabs, each a thumbnails grid.
 */
public interface TabbedScreen {

    ThumbnailsGridView getCurrentTabView();
}

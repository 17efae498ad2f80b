package sourceview;

import com.gallavio.client.ui.ThumbnailsGridView;

import app.display.ItemScrollable;
import app.display.ScrollableScreen;
import app.family.SessionMonitor;
import refreshable.RefreshableScreen;
import widget.BackPressHandler;
import widget.TabbedScreen;

/**
 * A source shown as tabs of grids (all items, then filters) in the main screen.
 */
public interface TabbedSourceView extends TabbedScreen, RefreshableScreen, BackPressHandler, ScrollableScreen,
        ItemScrollable, SessionMonitor {

    void setCurrentTab(int tabIndex);

    ThumbnailsGridView getAllTabView();
}

package app.view;

import app.plugins.SyncSource;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import java.util.List;

import tracking.AnalyticsParams;

/**
 * The grid of one whole source (implemented by AndroidFullSourceView): what its controller and the
 * pager that hosts it ask of it beyond a plain thumbnails grid.
 */
public interface FullSourceView extends ThumbnailsGridView {

    @Override
    FullSourceViewController getController();

    SyncSource getRefreshablePlugin();

    void invalidateSectionFactory();

    void setMetadataActive(boolean active);

    void reportToMonitor(Event event, AnalyticsParams params);

    void reportToMonitor(Event event);

    void showFolderPicker(List<Long> items);

    void onMultiselectItemSelected(int position);

    void setIsSingleItemSelected(boolean isSingleItemSelected);

    void setMenuCastVisibility(boolean visible);

    void setMultiSelectMenuVisibility(boolean visible);
}

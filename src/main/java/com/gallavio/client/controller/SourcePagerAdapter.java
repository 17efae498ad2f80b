/*
 * Supplies the pages of a source screen: position 0 is all items, 1 is labels and 2 is artists,
 * each taken from the container screen. Page titles are built from string keys suffixed with the
 * source's label. Only the source with id 512 has the third page; every other source has two.
 */
package com.gallavio.client.controller;

import app.display.ScreenContainer;
import app.plugins.SyncSource;
import app.view.FullSourceView;
import com.gallavio.client.ui.ThumbnailsGridView;

public class SourcePagerAdapter extends ScreenPagerAdapter {

    public SourcePagerAdapter(SyncSource screen, Controller controller) {
        super(screen, controller.getStorage());
    }

    private Object getAllItems() {
        return containerScreen.getTemplateData();
    }

    private Object getArtists() {
        return containerScreen.getTemplate();
    }

    private Object getLabels() {
        return containerScreen.getMediaCache();
    }

    @Override
    public Object createView(int position) {
        // Positions outside 0 to 2 give null, as in getTitle.
        switch (position) {
            case 0:
                return getAllItems();
            case 1:
                return getLabels();
            case 2:
                return getArtists();
            default:
                return null;
        }
    }

    @Override
    public ThumbnailsGridView createGridView() {
        return getGridView(0);
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    /**
     * A null container screen counts as the two-page case.
     */
    @Override
    public int getItemCount() {
        // The source with id 512 has an additional artists page
        return containerScreen != null && containerScreen.getId() == 512 ? 3 : 2;
    }

    @Override
    public String getTitle(int position) {
        switch (position) {
            case 0:
                return resources.getStringForSuffix("sourcepagerview_all", containerScreen.getLabel());
            case 1:
                return resources.getStringForSuffix("sourcepagerview_labels", containerScreen.getLabel());
            case 2:
                return resources.getStringForSuffix("sourcepagerview_artists", containerScreen.getLabel());
            default:
                return null;
        }
    }

    @Override
    public SyncSource getCurrentScreen() {
        return containerScreen;
    }

    @Override
    public int getSelectedPosition() {
        int position = 0;
        // Uses the first grid's controller item count when that grid is a FullSourceView; any
        // other view type gives 0.
        ThumbnailsGridView view = createGridView();
        if (view instanceof FullSourceView) {
            position = ((FullSourceView) view).getController().getItemCount();
        }
        return position;
    }

    @Override
    public boolean isPageLoaded(int position) {
        boolean isPageLoaded = false;
        ScreenContainer screen = getScreenView(position);
        // Only FullSourceView pages can report true; any other screen reports false.
        if (screen instanceof FullSourceView) {
            isPageLoaded = ((FullSourceView) screen).onBackPressed();
        }
        return isPageLoaded;
    }

    @Override
    public void destroyView(int position) {
        // Position 1, the labels page, is left out of resumeView.
        if (position != 1) {
            resumeView(position);
        }
    }
}

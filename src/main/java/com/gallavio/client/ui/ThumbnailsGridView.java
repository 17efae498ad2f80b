/*
 * Declares what a thumbnail grid screen must offer: its controller, refreshes of the list and the
 * empty view, hint messages, drag-to-select, back handling and running work on the UI thread.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.view.ThumbnailView;

import app.display.ItemScrollable;
import app.display.ScreenContainer;
import app.display.ScrollableScreen;

import app.family.SessionMonitor;

public interface ThumbnailsGridView extends ScreenContainer, SessionMonitor, ItemScrollable, ScrollableScreen {
    ThumbnailsGridViewController getController();

    void updateRecyclerView();

    void updateEmptyView(boolean showLoadingFooter);

    boolean onBackPressed();

    void setHintMessage(String message);

    void hideHintMessage();

    void activateDragToSelect(ThumbnailView view);

    void deactivateDragToSelect();

    void runOnUIThread(Runnable runnable);

    public enum LayoutType {
        List, Grid, Mosaic;

        /**
         * Checks List, Grid and Mosaic in order against a stored ordinal. Any other number, such
         * as 3 or -1, returns null rather than throwing.
         */
        public static LayoutType fromOrdinal(int ordinal) {
            if (List.ordinal() == ordinal) {
                return List;
            }
            if (Grid.ordinal() == ordinal) {
                return Grid;
            }
            if (Mosaic.ordinal() == ordinal) {
                return Mosaic;
            }
            return null;
        }
    }
}

/*
 * Opens a preview of the item at a given position through the screen navigator taken from the
 * controller, either with or without a previewer option. Both methods catch any exception from the
 * navigator, log it and return normally, so callers get no sign that the preview failed.
 */
package com.gallavio.client.controller;

import app.display.ScreenContainer;
import app.display.ScreenNavigator;
import app.plugins.SyncSource;
import com.gallavio.util.Logger;

/**
 * This class manages the operations triggered by the user to preview an item.
 */
public class Previewer {
    private final SyncSource context;
    private final ScreenNavigator viewer;

    /**
     * The navigator is fetched once here, so later changes to the controller's connection provider
     * are not seen.
     */
    public Previewer(final SyncSource context, final Controller controller) {
        this.context = context;
        this.viewer = controller.getConnectionProvider();
    }

    public void preview(final BaseQueryResultProvider item, final int position, final ScreenContainer container) {
        try {
            viewer.openPreviewerWithoutOption(context, item, position, container);
        } catch (Exception e) {
            Logger.errorWithCause("Previewer", () -> openItemError(), e);
        }
    }

    public void previewWithOption(final BaseQueryResultProvider item, final int position, final ScreenContainer container, final PreviewerOption option) {
        try {
            viewer.openPreviewer(context, item, position, container, option);
        } catch (Exception e) {
            Logger.errorWithCause("Previewer", () -> openItemErrorWithOption(), e);
        }
    }

    private static String openItemError() {
        return "Cannot show open item screen";
    }

    private static String openItemErrorWithOption() {
        return "Cannot show open item screen";
    }

}

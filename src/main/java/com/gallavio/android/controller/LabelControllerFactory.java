/*
 * Maps a label view type string to the LabelsAdapter built for it. Any unrecognised type gets the
 * same list adapter as "LABELS_LIST".
 */
package com.gallavio.android.controller;

import androidx.annotation.NonNull;

import app.display.BaseScreen;
import app.gallery.AlbumsAdapter;
import app.gallery.AllThumbnailSuggestionAdapter;
import app.gallery.LabelListAdapter;
import app.gallery.LabelsAdapter;

import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSource;

public class LabelControllerFactory {
    @NonNull
    public static LabelsAdapter create(String labelViewType,
                                                BaseScreen screen,
                                                LabelsViewController labelsController,
                                                BaseSource assignToSource,
                                                boolean  onlyOwned,
                                                boolean syncActive) {
        // A null type throws NullPointerException, because switching on a String dereferences it.
        switch (labelViewType) {
            case "LABELS_GRID":
                // The grid adapter is built without the onlyOwned and syncActive flags.
                return new AllThumbnailSuggestionAdapter(screen, labelsController, assignToSource);
            case "LABELS_LIST":
            default:
                // Default falls through to this case, and the list is built with true as its fifth
                // argument; "PROVIDER_LABELS_LIST_NO_MENU" builds the same adapter with false
                // there.
                return new LabelListAdapter(screen, labelsController, assignToSource, onlyOwned, true, syncActive);
            case "ALBUMS_DETAILED":
                return new AlbumsAdapter(screen, labelsController, assignToSource, onlyOwned, syncActive);
            case "PROVIDER_LABELS_LIST_NO_MENU":
                return new LabelListAdapter(screen, labelsController, assignToSource, onlyOwned, false, syncActive);
        }
    }
}

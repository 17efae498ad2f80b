package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * Collection screen of a set: a label whose items are documents or files, shown as a list.
 */
public class AndroidSetCollectionScreen extends AndroidLabelCollectionScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
    }

    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }
}

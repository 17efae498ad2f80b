/*
 * Screen that fills the shared-label layout with the albums fragment, sets the albums title and
 * reports the shared-albums screen ID. SharedLabelScreen does all layout, fragment and navigation
 * work.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.SharedAlbumsFragment;
import com.gallavio.android.fragments.SharedLabelFragment;
import com.gallavio.client.controller.Controller;

public class SharedAlbumsScreen extends SharedLabelScreen {

    /**
     * Builds an explicit intent for this class, with no extras, so callers can start the screen.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, SharedAlbumsScreen.class);
    }

    @Override
    protected SharedLabelFragment createLabelFragment() {
        return SharedAlbumsFragment.getNewInstance();
    }

    @Override
    public int getTitleResId() {
        return R.string.title_shared_albums_screen;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SHARED_ALBUMS_SCREEN_ID;
    }
}

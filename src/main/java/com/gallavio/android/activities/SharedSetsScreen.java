/*
 * Screen that fills the shared-label layout with the sets fragment, sets the sets title and
 * reports the shared-sets screen ID. SharedLabelScreen does all layout, fragment and navigation
 * work.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.SharedLabelFragment;
import com.gallavio.android.fragments.SharedSetsFragment;
import com.gallavio.client.controller.Controller;

public class SharedSetsScreen extends SharedLabelScreen {

    /**
     * Builds an explicit intent for this class, with no extras, so callers can start the screen.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, SharedSetsScreen.class);
    }

    @Override
    protected SharedLabelFragment createLabelFragment() {
        return SharedSetsFragment.getNewInstance();
    }

    @Override
    public int getTitleResId() {
        return R.string.title_shared_sets_screen;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SHARED_SETS_SCREEN_ID;
    }
}

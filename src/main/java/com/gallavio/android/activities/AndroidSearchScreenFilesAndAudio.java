package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;

import com.gallavio.android.fragments.TypesSelectionFragment;
import com.gallavio.client.controller.Controller;

/**
 * Search in files and music: while the query is empty it offers the item types of the source
 * (TypesSelectionFragment).
 */
public class AndroidSearchScreenFilesAndAudio extends AndroidSearchScreen {

    @Override
    protected Fragment createSuggestionFragment(int sourceId) {
        Fragment fragment = new TypesSelectionFragment();
        fragment.setArguments(createSourceArguments(sourceId));
        return fragment;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_FILES_ID;
    }
}

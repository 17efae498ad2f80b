package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;

import com.gallavio.android.fragments.SearchSuggestionFragment;
import com.gallavio.client.controller.Controller;

/**
 * Gallery search: while the query is empty it suggests the faces, places, scenes and types of the
 * gallery (SearchSuggestionFragment).
 */
public class AndroidSearchScreenGallery extends AndroidSearchScreen {

    @Override
    protected Fragment createSuggestionFragment(int sourceId) {
        Fragment fragment = new SearchSuggestionFragment();
        fragment.setArguments(createSourceArguments(sourceId));
        return fragment;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID;
    }
}

/*
 * Shared label screen for albums: it supplies the collaborative albums fragment that
 * SharedLabelFragment hosts.
 */
package com.gallavio.android.fragments;

import com.gallavio.android.activities.CollaborativeLabelsFragment;

public class SharedAlbumsFragment extends SharedLabelFragment {

    public static SharedAlbumsFragment getNewInstance() {
        return new SharedAlbumsFragment();
    }

    @Override
    protected CollaborativeLabelsFragment createLabelsFragment() {
        return CollaborativeLabelsFragment.getCollaborativeAlbumsFragment();
    }
}

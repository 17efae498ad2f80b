/*
 * Shared label screen for sets: it supplies the collaborative sets fragment that
 * SharedLabelFragment hosts.
 */
package com.gallavio.android.fragments;

import com.gallavio.android.activities.CollaborativeLabelsFragment;

public class SharedSetsFragment extends SharedLabelFragment {

    public static SharedSetsFragment getNewInstance() {
        return new SharedSetsFragment();
    }

    @Override
    protected CollaborativeLabelsFragment createLabelsFragment() {
        return CollaborativeLabelsFragment.getCollaborativeSetsFragment();
    }
}

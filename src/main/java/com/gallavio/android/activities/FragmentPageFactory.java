package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;

/**
 * FragmentNavigator uses getPageTitle as the fragment tag, so each page index needs a distinct
 * title.
 */
public interface FragmentPageFactory
{
    /**
     * Returns the tag identifier for the page related with the specified index
     */
    String getPageTitle(int index);

    /**
     * Creates a new fragment for the specified page index
     */
    Fragment createPage(int index);
}

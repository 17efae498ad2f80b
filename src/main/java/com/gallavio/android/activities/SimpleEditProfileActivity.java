/*
 * The edit-profile screen with the basic edit-profile screen id and the generic edit-profile
 * title; everything else is inherited from AbstractEditProfileActivity.
 */
package com.gallavio.android.activities;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

/**
 * The edit-profile screen opened from the family members list.
 */
public class SimpleEditProfileActivity extends AbstractEditProfileActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.edit_profile_screen_title);
    }
}

package com.gallavio.android.activities;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

/**
 * The edit-profile screen the family screens ask a new member to fill in before going on.
 */
public class IntroduceYourselfEditProfileActivity extends AbstractEditProfileActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.introduce_yourself_screen_title);
    }
}

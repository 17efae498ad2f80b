package com.gallavio.android.fragments;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;

/**
 * Screen on which the user picks one gallery picture as the account picture. The full source
 * controller recognises it as container: it inflates the edit-picture action mode menu, titles the
 * selection and, on confirm, finishes this screen with result code 11 and the picked path.
 */
public class AndroidEditPictureAccountScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID;
    }
}

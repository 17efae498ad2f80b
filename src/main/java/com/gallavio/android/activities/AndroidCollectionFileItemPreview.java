/*
 * File-item preview that reuses all of the base preview setup and only supplies its own layout and
 * screen id.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

public class AndroidCollectionFileItemPreview extends AndroidCollectionItemPreview {

   @Override
    protected int getLayoutId() {
        return R.layout.actcollectionfileitem;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

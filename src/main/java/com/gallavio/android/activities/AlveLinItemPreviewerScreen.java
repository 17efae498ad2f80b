package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.itempreviewer.BaseItemPreviewerActivity;

/**
 * Full-screen previewer of the pic of the day: it hosts AlveLinPreviewFragment, whose bottom menu
 * shares, saves, goes to the date and discards the picture.
 */
public class AlveLinItemPreviewerScreen extends BaseItemPreviewerActivity {

    private BasicFragment contentFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.actalvelinitempreview;
    }

    @Override
    protected BasicFragment getCurrentFragment() {
        return contentFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");

        BasicFragment fragment = (BasicFragment) getSupportFragmentManager()
                .findFragmentByTag(AlveLinPreviewFragment.TAG_FRAGMENT);
        // After recreation the fragment manager restores the fragment; it is not added twice.
        if (fragment == null) {
            fragment = AlveLinPreviewFragment.getNewInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.preview_fragment_container, fragment, AlveLinPreviewFragment.TAG_FRAGMENT)
                    .commit();
        }
        contentFragment = fragment;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

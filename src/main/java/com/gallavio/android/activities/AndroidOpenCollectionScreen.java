package com.gallavio.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PreviewerOption;

import app.plugins.SyncSource;
import sqlite.CursorValueReader;

/**
 * Previewer of the items of a source, one page per item, opened by
 * AndroidDisplayManager.openPreviewer on the item given by OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM.
 * The pages are the media types' SourceHolderFragments built by MediaItemPagerAdapter.
 */
public class AndroidOpenCollectionScreen extends ScreenBasicFragmentActivity
        implements GallavioSubsamplingScaleImageView.SingleTapListener {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actocollectionitempreview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        SyncSource plugin = Controller.getInstance().getTaskQueue()
                .getSyncSource(extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
        AndroidQueryResultProvider queryResultProvider = extras.getParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM");
        PreviewerOption previewerOption = (PreviewerOption) extras.getSerializable("PreviewerOption");

        // The provider leaves the cursor on the row of the opened item.
        cursor = ((CursorValueReader) queryResultProvider.createStorageItem(this)).getCursor();
        int position = cursor.getPosition();

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new MediaItemPagerAdapter(this, getSupportFragmentManager(), cursor,
                plugin, previewerOption));
        viewPager.setCurrentItem(position);
        // The page the user sees is told so (it then offers its item to a connected TV), the first one once laid out.
        ViewPager.SimpleOnPageChangeListener displayed = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                ((MediaItemPagerAdapter) viewPager.getAdapter()).getFragment(page).onFragmentDisplayed();
            }
        };
        viewPager.addOnPageChangeListener(displayed);
        viewPager.post(() -> displayed.onPageSelected(viewPager.getCurrentItem()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tap on the picture shows or hides the toolbar.
     */
    @Override
    public void onSingleTap() {
        if (getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_COLLECTION_SCREEN_ID;
    }
}

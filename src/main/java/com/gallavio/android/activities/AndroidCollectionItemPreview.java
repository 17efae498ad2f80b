/*
 * Pages through the items of a collection. onCreate loads the subclass layout, sets up the toolbar
 * and the pager, then attaches an adapter. The adapter is built from the collection registered
 * under the id extra and starts at the position extra. On back, the page being viewed is returned
 * to the caller as RESULT_POSITION.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.CollectionItemPreviewViewPager;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.ItemCollection;

import app.gallery.CollectionPagerAdapter;

/**
 * Common layer for the implementation of the collection item preview.
 */
public abstract class AndroidCollectionItemPreview extends ScreenBasicFragmentActivity  {

    /**
     * Intent extra keys: the collection id is read as a long and the start position as an int.
     */
    public static String EXTRA_PARAM_COLLECTION_ID = "EXTRA_PARAM_COLLECTION_ID";
    public static String EXTRA_PARAM_COLLECTION_POSITION = "EXTRA_PARAM_COLLECTION_POSITION";

    private CollectionItemPreviewViewPager viewPager;

    private ItemCollection getCollection() {
        Long collectionId = getCollectionId();
        return CollectionRegistry.get(collectionId);
    }

    private Long getCollectionId() {
        // A missing key yields 0, per Bundle.getLong.
        return getIntent().getExtras().getLong(EXTRA_PARAM_COLLECTION_ID);
    }

    private int getCollectionPosition() {
        return getIntent().getExtras().getInt(EXTRA_PARAM_COLLECTION_POSITION);
    }

    private void setupAdapter() {
        ItemCollection collection = getCollection();
        // If the registry has no collection for the id, the pager is left without an adapter.
        if (collection == null) return;
        CollectionPagerAdapter adapter = new CollectionPagerAdapter(this, getSupportFragmentManager(), collection, getCollectionId());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(getCollectionPosition());
    }

    private void postSetupAdapter() {
        // When called on the UI thread, as from onCreate, runOnUiThread runs the setup at once.
        runOnUiThread(this::setupAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.viewpager);
    }

    /**
     * The subclass layout must contain the toolbar and viewpager ids used by the setup methods.
     */
    protected abstract int getLayoutId();

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onBackPressed() {
        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            // The result is set before super.onBackPressed finishes the activity, so the caller
            // receives the position.
            if (position >= 0) {
                Bundle args = new Bundle();
                args.putInt("RESULT_POSITION", position);
                Intent intent = new Intent().putExtras(args);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toolbar is rebound to the action bar after configuration changes.
        setupToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupToolbar();
        setupViewPager();
        postSetupAdapter();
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

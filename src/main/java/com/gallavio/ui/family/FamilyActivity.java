/*
 * Hosts the family sources pager. It builds its own launch Intent, reports FAMILY_SCREEN as its
 * screen ID, and sets up a toolbar with an Up button. It places a FamilySourcePagerView fragment
 * in the content frame, creating the fragment only when the fragment manager does not already hold
 * one, so a recreated activity reuses the restored fragment instead of adding a second copy. The
 * Up button is handled like a back press.
 */
package com.gallavio.ui.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.view.FamilySourcePagerView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;

/**
 * The activity that shows the Family sources.
 *
 */
public class FamilyActivity extends ScreenBasicFragmentActivity {

    /**
     * Builds an explicit Intent with no extras; the caller is responsible for starting it.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, FamilyActivity.class);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.FAMILY_SCREEN;
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public Activity getUiScreen() {
        return this;
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle onClick events for push notifications from the Intent
        NotificationAnalytics.trackClickFromIntent(getIntent());

        setContentView(R.layout.act_family);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.common_family);

        // The action bar can be null, for example when no toolbar was found in the layout, so the
        // Up arrow is enabled only when a bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // After recreation the fragment manager has already re-added the fragment to
        // R.id.content_frame, so it is looked up before any new one is created.
        FamilySourcePagerView fragment = (FamilySourcePagerView) getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        if (fragment == null) {
            // Create the fragment and add it to the content frame
            fragment = FamilySourcePagerView.getNewInstance();
            fragments.FragmentHelper.INSTANCE
                    .addFragment(getSupportFragmentManager(), fragment, R.id.content_frame);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        int i = item.getItemId();
        // android.R.id.home is the Up/Home button and is treated as a back press; every other item
        // goes to the superclass.
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

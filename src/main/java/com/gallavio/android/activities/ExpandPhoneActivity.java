/*
 * Hosts the expand phone fragment in a container and forwards clicks on two views, the alert
 * checkbox and the learn more label, to it through handleViewClicked. On first creation it adds a
 * new fragment. On recreation it picks up the one the fragment manager restored. It tracks a
 * notification click from the launch intent, makes sure the app is initialized before building the
 * UI, and treats the action bar's up arrow as back.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;

/**
 * Activity hosting the expand phone form.
 */
public class ExpandPhoneActivity extends ScreenBasicFragmentActivity {
    /**
     * Can be null after recreation if the container holds no fragment, which is why
     * handleViewClicked checks it before each call.
     */
    protected ExpandPhoneFragment expandPhoneFragment;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EXPAND_PHONE_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the tracking data from the intent this activity was started with.
        NotificationAnalytics.trackClickFromIntent(getIntent());
        setContentView(R.layout.act_expand_phone);

        // Ensure the app is initialized
        AppInitializer.getInstance();

        // Only a first creation adds the fragment and sets expandPhoneFragment; after recreation
        // the restored fragment is looked up from the container.
        if (savedInstanceState == null) {
            expandPhoneFragment = new ExpandPhoneFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction startTransaction = fragmentManager.beginTransaction();
            startTransaction.add(R.id.expandphone_container, expandPhoneFragment);
            startTransaction.commit();
        } else {
            expandPhoneFragment = (ExpandPhoneFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.expandphone_container);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow's click arrives as android.R.id.home and is handled as back in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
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
     * Public with a single View parameter, the shape android:onClick handlers need. Clicks from
     * other view ids match no case and are ignored.
     */
    public void handleViewClicked(View view) {

        switch (view.getId()) {
            case R.id.expandphone_alert_checkbox:
                // The cast relies on this id belonging to a CheckBox; by the time the click is
                // delivered, isChecked already holds the new state.
                CheckBox checkBox = (CheckBox) view;
                if (expandPhoneFragment != null) {
                    expandPhoneFragment.onCheckboxClicked(checkBox.isChecked());
                }
                break;
            case R.id.expandphone_learn_more_label:
                if (expandPhoneFragment != null) {
                    expandPhoneFragment.onLearnMoreClicked();
                }
                break;
        }
    }
}

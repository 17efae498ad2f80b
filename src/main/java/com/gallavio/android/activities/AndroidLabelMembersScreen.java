/*
 * Hosts LabelMembersFragment in the content view and passes this activity's intent extras to it as
 * arguments. When the activity is recreated, the fragment found under its tag is reused instead of
 * adding a second one. The Up button goes back.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.gallavio.android.fragments.LabelMembersFragment;
import com.gallavio.client.controller.Controller;

public class AndroidLabelMembersScreen extends ScreenBasicFragmentActivity {

    private LabelMembersFragment membersFragment;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment, so it
        // is looked up by tag before a new one is added.
        membersFragment = (LabelMembersFragment) fm.findFragmentByTag("LabelMembersFragment");
        if (membersFragment == null) {
            membersFragment = new LabelMembersFragment();
            membersFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, membersFragment, "LabelMembersFragment").commit();
        }
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

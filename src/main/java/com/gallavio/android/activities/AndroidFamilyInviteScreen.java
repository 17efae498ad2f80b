/*
 * Hosts a FamilyInviteFragment and acts as its InviteCallback. onCreate reuses the fragment the
 * fragment manager restored under a fixed tag, or adds a new one into the activity's content area,
 * then registers itself as the callback again here and in onResume. A successful family creation
 * sets a result code for a caller that asked for one and closes the screen; failures leave it
 * open. Permission results are passed on to the fragment, and the up arrow behaves like Back.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

public class AndroidFamilyInviteScreen extends ScreenBasicFragmentActivity implements FamilyInviteFragment.InviteCallback {

    /**
     * RESULT_FIRST_USER is the first result code Android leaves free for app-defined values.
     */
    public static final int RESULT_CREATE_FAMILY_SUCCESS = RESULT_FIRST_USER;
    FamilyInviteFragment inviteFragment;

    private void bindCallbackListener() {
        inviteFragment.setCallbackListener(this);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.isLoggable(Logger.DEBUG)) {
            Logger.debug("AndroidFamilyInviteScreen", "AndroidFamilyInviteScreen is created.");
        }
        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated the fragment manager restores the fragment under this
        // tag, so looking it up first avoids adding a second copy.
        inviteFragment = (FamilyInviteFragment) fm.findFragmentByTag("com.gallavio.android.activities.FamilyInviteFragment");

        if (inviteFragment == null) {
            inviteFragment = new FamilyInviteFragment();
            // Placing the fragment in android.R.id.content makes it the whole screen; no layout of
            // its own is set.
            fm.beginTransaction()
                    .replace(android.R.id.content, inviteFragment, "com.gallavio.android.activities.FamilyInviteFragment")
                    .commit();
        }

        // Called for both new and restored fragments, so the fragment reports back to this
        // activity instance.
        bindCallbackListener();
        // Shows the up arrow, which onOptionsItemSelected turns into a Back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateFailure(String reason) {
    }

    @Override
    public void onCreateSuccess() {
        // getCallingActivity is non-null only when this screen was started for a result, so only
        // then is the success code set.
        if (getCallingActivity() != null) {
            setResult(RESULT_CREATE_FAMILY_SUCCESS);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment's two-argument overload gets the request code and grant results; the
        // permission names are not passed on.
        inviteFragment.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindCallbackListener();
    }
}

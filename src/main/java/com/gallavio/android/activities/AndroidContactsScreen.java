package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.settings.DetailedSourceSettingsView;
import com.gallavio.android.source.contact.ContactView;
import com.gallavio.client.controller.Controller;

/**
 * Contacts backup screen: it hosts ContactView, whose settings view turns the contacts backup on
 * and off and asks for the contacts permission.
 */
public class AndroidContactsScreen extends ScreenBasicFragmentActivity {

    private static final String TAG_FRAGMENT = "ContactView";

    private ContactView contactView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actcontacts);
        setTitle(Controller.getInstance().getStorage().getString("type__contacts"));

        contactView = (ContactView) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        // After recreation the fragment manager restores the fragment; it is not added twice.
        if (contactView == null) {
            contactView = new ContactView();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contacts_fragment_container, contactView, TAG_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((DetailedSourceSettingsView) contactView.getSourceSettingsView()).onPermissionsResult(requestCode, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONTACTS_SCREEN_ID;
    }
}

/*
 * Hosts a profile editing form made of two fragments, a profile picture chooser and a basic
 * personal info form, in one layout with a save action in the app bar. onCreate adds both
 * fragments on first creation, or looks up the restored info fragment after recreation. The save
 * action hands the work to that fragment's controller and closes the screen with RESULT_OK once
 * the controller runs the callback. Subclasses supply only the screen title.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.BasicPersonalInfoFragment;
import com.gallavio.android.fragments.ChooseProfilePictureFragment;

public abstract class AbstractEditProfileActivity extends ScreenBasicFragmentActivity {

    /**
     * Needed by the save action. After recreation it comes from the fragment manager lookup, not
     * from a new instance.
     */
    protected BasicPersonalInfoFragment basicInfoFragment;
    /**
     * Assigned only on first creation, so it stays null after the activity is recreated.
     */
    private Fragment profilePictureFragment;

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actintroduceyourself);

        // Fragments are added only on first creation, because after recreation the fragment
        // manager restores them and adding again would stack duplicates. In that case
        // basicInfoFragment is taken from the restored fragments.
        if (savedInstanceState == null) {
            basicInfoFragment = new BasicPersonalInfoFragment();
            profilePictureFragment = new ChooseProfilePictureFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_profile_picture, profilePictureFragment)
                    .commit();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_profile_info, basicInfoFragment)
                    .commit();
        } else {
            basicInfoFragment = (BasicPersonalInfoFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_profile_info);
        }

        // Called from onCreate, so a subclass's getScreenTitle must not rely on fields the
        // subclass sets after calling super.onCreate.
        setTitle(getScreenTitle());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The confirm action saves the form; the screen then closes with RESULT_OK.
        menu.add(Menu.NONE, R.id.menuid_edit_profile_confirm, Menu.NONE, R.string.common_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_edit_profile_confirm) {
            // The result is set and the activity finished only when save invokes the callback, so
            // the screen stays open until the save completes.
            basicInfoFragment.getController().save(() -> {
                setResult(RESULT_OK);
                finish();
            });
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The up arrow acts like back, so leaving this way never saves the form.
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    protected abstract String getScreenTitle();

}

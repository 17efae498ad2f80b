/*
 * Base activity for screens that show one shared-label fragment under a toolbar. onCreate inflates
 * the layout and installs the toolbar as action bar when the layout has one. It attaches the
 * fragment from createLabelFragment only if none is already registered under the fixed tag, then
 * enables the up arrow and sets the title from getTitleResId. Subclasses supply the fragment, the
 * title and the screen ID; the up arrow is routed to onBackPressed.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.SharedLabelFragment;
import com.gallavio.util.Logger;

public abstract class SharedLabelScreen extends ScreenBasicFragmentActivity {

    private SharedLabelFragment labelFragment;

    private static String getCreatedLogMessage() {
        return "Created SharedLabelScreen";
    }
    /**
     * Called only when no fragment with the tag exists, so a fragment the fragment manager
     * restored after recreation is reused instead of being added a second time.
     */
    protected abstract SharedLabelFragment createLabelFragment();

    public abstract int getTitleResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debugWith("SharedLabelScreen", SharedLabelScreen::getCreatedLogMessage);

        setContentView(R.layout.act_shared);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar no action bar is installed here, so the action bar calls below are
        // null-checked.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Create the fragment for storing the collaborative labels screen
        FragmentManager fm = getSupportFragmentManager();
        labelFragment = (SharedLabelFragment) fm.findFragmentByTag(
                "com.gallavio.android.activities.CollaborativeLabelsFragment");
        if (labelFragment == null) {
            labelFragment = createLabelFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.shared_fragment_container, labelFragment,
                    "com.gallavio.android.activities.CollaborativeLabelsFragment");
            transaction.commit();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(getTitleResId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toRet;
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                toRet = true;
                break;
            default:
                toRet = super.onOptionsItemSelected(item);
                break;
        }
        return toRet;
    }
}

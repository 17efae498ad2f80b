package com.gallavio.android.activities;

import android.view.MenuItem;

/**
 * A flow screen whose toolbar home button goes back, the same as the back button.
 */
public abstract class BasicFragmentBackActivity extends ScreenBasicFragmentActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

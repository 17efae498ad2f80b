/*
 * Optionally wraps the activity's base context with ViewPump when AndroidCustomization reports a
 * custom font, and records push-notification click analytics from the launching Intent during
 * creation. Subclasses inherit both behaviours by extending it.
 */
package com.gallavio.ui.common;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.controller.NotificationAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BasicFragmentActivity extends AppCompatActivity {
    private Context applyViewPump(Context context) {
        // Must run inside attachBaseContext, before the context reaches the superclass, so later
        // view inflation goes through ViewPump; without a custom font the context passes through
        // unchanged.
        return new AndroidCustomization(context).useCustomFont() ? ViewPumpContextWrapper.wrap(context) : context;
    }
    
    /**
     * Override to set up the context.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(applyViewPump(context));
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle onClick events for push notifications from the Intent
        NotificationAnalytics.trackClickFromIntent(getIntent());
    }
}

/*
 * Shows a placeholder screen and, when its button is pressed, opens the intent passed in under
 * UnderDevScreen_INTENT_TO_CALL through the navigation manager.
 */
package com.gallavio.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.util.Logger;

import app.factory.ServiceProvider;
import app.navigation.Launcher;

public class UnderDevelopmentScreen extends BasicFragmentActivity {

    private Launcher navigator;
    private Intent intentToCall;

    private void onGotItClicked(final View view) {
        if (intentToCall != null) {
            // Animation is switched off for the forwarded screen; without an intent, nothing opens
            // and only a log entry is written.
            intentToCall.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            navigator.start(this, intentToCall);
        } else {
            Logger.log("UnderDevelopmentScreen", UnderDevelopmentScreen::getNullIntentMessage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_development_screen);
        initNavigator();
        // Null when the extra is absent, a case that onGotItClicked handles.
        intentToCall = getIntent().getParcelableExtra("UnderDevScreen_INTENT_TO_CALL");
        findViewById(R.id.got_it_button).setOnClickListener((view) -> onGotItClicked(view));
        setTitle("");
    }

    private void initNavigator() {
        navigator = ServiceProvider.getNavigationManager();
    }

    private static String getNullIntentMessage() {
        return "IntentToCall is null, cannot show the activity";
    }
}

/*
 * Hosts the settings screen, whose content is a sync settings tab that is set up in onCreate and
 * told to finish setup whenever the user presses Back, taps Up, or the activity's state is saved.
 * On each resume the tab's upload status is refreshed. If the launching intent carries an int
 * under the layout key, the view with that id inside the tab gets a gray-to-background cross-fade.
 * The key is then removed from the intent so the effect plays only once. Every save goes through
 * save, which supplies a default callback when none is given.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSyncSettingsTab;
import com.gallavio.android.activities.settings.ConsumableFlag;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

import app.localization.MessageResolver;
import app.navigation.IntentBuilder;

/**
 * Implements the settings screen. When the screen is opened with a layout id
 * in its extras, the view with that id is shown with a fading in effect.
 */
public class AndroidSettingsScreen extends ScreenBasicFragmentActivity {

    /**
     * Intent extra key whose int value is the id of a view inside the sync settings tab to
     * highlight on resume.
     */
    public static final String BUNDLE_EXTRA_KEY_LAYOUT = "layout";

    private MessageResolver strings;

    private AndroidSyncSettingsTab syncSettingsTab;

    public static IntentBuilder getIntentBuilder() {
        return IntentBuilder.of(AndroidSettingsScreen.class);
    }

    /**
     * @return the id of this screen
     */
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }

    public Activity getUiScreen() {
        return this;
    }

    /**
     * Saves the settings before leaving the screen.
     */
    public void onBackPressed() {
        save(true, null);
        super.onBackPressed();
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        strings = AppInitializer.fromContext(AndroidSettingsScreen.this).getLocalization();

        setContentView(R.layout.actsettings);

        syncSettingsTab = findViewById(R.id.settings_tabsyncsettings);
        // The first argument is true only on a fresh start, and false when the activity is
        // recreated from saved state.
        syncSettingsTab.initialize(savedInstanceState == null, this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(strings.getString("menu_settings"));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up is routed through onBackPressed, so the settings are saved the same way as on Back.
        if (item.getItemId() == android.R.id.home ) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onResume(){
        super.onResume();

        if (syncSettingsTab != null) {
            syncSettingsTab.refreshUploadStatus();
        }

        // The trace reads the int before the containsKey check, and Bundle.getInt returns 0 for a
        // missing key, so the message can show 0.
        if (getIntent().getExtras() != null) {
            Logger.trace(AndroidSettingsScreen.class.getSimpleName(), 
                    "got intent extra suggesting layout id " + getIntent().getExtras().getInt(BUNDLE_EXTRA_KEY_LAYOUT));
            if (getIntent().getExtras().containsKey(BUNDLE_EXTRA_KEY_LAYOUT)) {
                fadeInViewById(getIntent().getExtras().getInt(BUNDLE_EXTRA_KEY_LAYOUT));

                // Intent.getExtras returns a copy, so the edited bundle has to be written back
                // with replaceExtras. Otherwise every later resume, such as returning from another
                // screen, would fade the view again.
                Bundle b = getIntent().getExtras();
                b.remove(BUNDLE_EXTRA_KEY_LAYOUT);
                getIntent().replaceExtras(b);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving here as well covers leaving the screen without Back, for example when the
        // activity goes to the background.
        save(true, null);
        super.onSaveInstanceState(outState);
        Logger.traceWith(AndroidSettingsScreen.class.getSimpleName(), ()->getSaveStateTag());
    }

    private static String getSaveStateTag() {
        return "onSaveInstanceState";
    }

    /**
     * Hands the save to the tab's finishSetup. When callback is null, a SaveSettingsCallback with
     * zero flags carries allowDismiss instead.
     */
    public void save(boolean allowDismiss, ConsumableFlag callback) {
        if (Logger.isLoggable(Logger.INFO)) {
            Logger.info("AndroidSettingsScreen", "Saving settings");
        }

        if (callback == null) {
            callback = new SaveSettingsCallback(allowDismiss,0);
        }

        syncSettingsTab.finishSetup(callback);
    }

    /**
     * Default callback used by save; consume only passes the result on to ConsumableFlag.
     */
    private class SaveSettingsCallback extends ConsumableFlag {

        public SaveSettingsCallback(boolean allowDismiss, int numFlags) {
            super(allowDismiss, numFlags);
        }

        @Override
        public void consume(boolean success) {
                super.consume(success);
        }


    }


    /**
     * Cross-fades the view's background from gray to its current background. A view with no
     * background fades to a transparent ColorDrawable of color 0, so it ends with no visible fill.
     */
    private void fadeInView(View v) {

        final Drawable contentBackground = v.getBackground();
        final Drawable bgTemp;
        if (contentBackground == null) {
            bgTemp = new ColorDrawable(0);
        } else {
            bgTemp = contentBackground;
        }

        final Drawable[] array = new Drawable[2];
        array[0] = new ColorDrawable(Color.GRAY);
        array[1] = bgTemp;

        final TransitionDrawable transition = new TransitionDrawable(array);
        transition.setDither(true);
        transition.setCrossFadeEnabled(true);

        // Replaces the background with the transition, whose second layer is the original
        // drawable, so the view keeps its normal look after the fade.
        v.setBackgroundDrawable(transition);

        // Runs the fade over 600 milliseconds.
        transition.startTransition(600);

    }

    /**
     * The id must name a view inside the sync settings tab, since the lookup is made only there
     * and fadeInView reads the found view's background.
     */
    private void fadeInViewById(int id) {
        View view = syncSettingsTab.findViewById(id);
        fadeInView(view);
    }
}

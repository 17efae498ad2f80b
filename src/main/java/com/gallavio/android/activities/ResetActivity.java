/*
 * Lets the user reset a sync source in a chosen direction. onCreate reads the source tag from the
 * intent, titles the screen with it and wires the reset button. A tap reads the radio group,
 * starts the reset through ContactsSyncManager's worker when isScreenVisible reports true, and
 * closes the screen either way.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;
import app.analytics.EventExtras;
import app.contacts.sync.ContactsSyncManager;

/**
 * The activity that resets a source in the chosen direction.
 */
public class ResetActivity extends ScreenBasicFragmentActivity {

    public static final String SOURCE_TAG = "source_tag";

    private void onResetClicked(View view) {
        // With nothing checked, -1 is passed on as the direction.
        int direction = getResetDirection();
        startReset(direction);
        // The screen finishes even when no reset started, for example when the connection check
        // fails.
        finish();
    }

    private void startReset(int direction) {
        Controller c = Controller.getInstance();
        // The no-connection text is passed along for display; the reset starts only when this call
        // returns true.
        boolean connected = c.getConnectionProvider().isScreenVisible(this,
                c.getStorage().getString("no_connection_toast"));
        if (connected) {
            ContactsSyncManager.getInstance().getWorker().resetSync(direction);
        }
    }

    @Override
    protected void attachNavigator(Activity screen) {
        AnalyticsParams params = new AnalyticsParams();
        // The analytics item extra is derived from sourceTag, so it names the source this screen
        // was opened for.
        params.put(ExtraKey.ITEM, EventExtras.itemExtraForSource(sourceTag));
        AnalyticsManager.monitor.trackScreenParams(screen, params);
    }

    /**
     * @return 0 for server to device, 1 for device to server, -1 if nothing is selected
     */
    protected int getResetDirection() {
        RadioGroup radioDirectionGroup = (RadioGroup) findViewById(R.id.radioGroupResetDirection);
        int resetDirection = -1;
        int selectedRadioId = radioDirectionGroup.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when nothing is checked; that, like any other
        // unlisted id, keeps the -1 default.
        switch (selectedRadioId) {
            case R.id.radioServerToDevice:
                resetDirection = 0;
                break;
            case R.id.radioDeviceToServer:
                resetDirection = 1;
                break;
        }
        return resetDirection;
    }

    /**
     * Read from the SOURCE_TAG extra in onCreate; null when the intent carries no such extra.
     */
    String sourceTag;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RESET_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actreset);

        // The up arrow's tap arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sourceTag = getIntent().getStringExtra(SOURCE_TAG);
        // The title string is chosen by using the source tag as a suffix, so each source gets its
        // own title.
        setTitle(AppInitializer.fromContext(this).getLocalization().getStringForSuffix("reset_screen_title", sourceTag));

        AppCompatButton resetButton = (AppCompatButton) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this::onResetClicked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        // Up behaves like Back; any other item is reported as not consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            consumed = false;
        }

        return consumed;
    }
}

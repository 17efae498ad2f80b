/*
 * Shows a grid of labels for one label origin given in the launch intent. onCreate reads the
 * intent extras and builds an argument bundle. It adds the fragment class chosen for that origin,
 * then derives the window title and an analytics event from the same origin string kept in the
 * origin field. The title and the event parse the origin with Labels.Origin.from, and an
 * unparseable origin leaves an empty title and a debug log. The fragment choice compares plain
 * strings, so it needs no parsing.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.fragments.SearchLabelFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.ui.common.BasicFragmentActivity;
import com.gallavio.util.Logger;

import app.display.BaseScreen;

import analytics.AnalyticsManager;

import java.io.Serializable;

public class AndroidLabelsScreen extends BasicFragmentActivity implements BaseScreen {

    private static final String TAG_LOG = "AndroidLabelsScreen";

    private LabelsFragment labelsFragment;
    /**
     * Raw origin string from the intent, stored in onCreate before resolveTitle and logScreenView
     * parse it.
     */
    private String origin;

    @Override
    public @NonNull Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABELS_SCREEN;
    }

    @Override
    public @NonNull Activity getUiScreen() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);

        setContentView(R.layout.act_labels_screen);

        // The launching intent must carry extras, because the plugin id, order, origin and
        // multi-select flag are all read from this bundle.
        Bundle data = getIntent().getExtras();

        int refreshablePluginId = data.getInt("EXTRA_REFRESHABLE_PLUGIN_ID");
        Serializable orderBy = data.getSerializable("EXTRA_ORDER_BY");
        origin = data.getString("EXTRA_ORIGIN");
        // Multi-select defaults to false when the extra is absent.
        boolean supportMultiSelect = data.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false);
        // Runs after origin is assigned on the line above, since both the fragment and the later
        // title and analytics steps depend on it.
        showLabelsFragment(refreshablePluginId, origin, supportMultiSelect, orderBy);

        String title = resolveTitle();
        setTitle(title);

        logScreenView();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private String resolveTitle() {
        // Returned as-is when the origin cannot be parsed, and left unchanged when the parsed
        // origin matches none of the three cases.
        String stringKey = "";
        try {
            switch (Labels.Origin.from(origin)) {
                case GEOLOCALIZED:
                    stringKey = "places_title";
                    break;
                case TAGGED:
                    stringKey = "scenes_title";
                    break;
                case FACE:
                    stringKey = "faces_title";
                    break;
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            return stringKey;
        }
        // Looks up the localized title for the chosen key, for example a GEOLOCALIZED origin reads
        // "places_title".
        return Controller.getInstance().getStorage().getString(stringKey);
    }

    /**
     * Compares the raw string with each origin's toString, so FACE and TAGGED get dedicated
     * fragments while any other value, including null, gets SearchLabelFragment.
     */
    private LabelsFragment createFragment(String origin) {
        if (Labels.Origin.FACE.toString().equals(origin)) {
            return new FaceLabelsFragment();
        } else if (Labels.Origin.TAGGED.toString().equals(origin)) {
            return new ScenesLabelsFragment();
        } else {
            return new SearchLabelFragment();
        }
    }

    private void showLabelsFragment(int refreshablePluginId, String origin, boolean supportMultiSelect, Serializable orderBy) {
        Bundle data = new Bundle();
        data.putInt("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePluginId);
        // The single origin is passed as a one-element array.
        data.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{origin});
        data.putString("EXTRA_LAYOUT_TYPE", "GRID");
        data.putString("EXTRA_LABELS_PROVIDER_TYPE", "LABELS_GRID");
        // Minimum grid cell size in pixels, taken from a dimension resource so it follows screen
        // density.
        int galleryCellWidth = getResources().getDimensionPixelSize(R.dimen.search_suggestion_all_thumbnail_with_padding);
        data.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", galleryCellWidth);
        data.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", supportMultiSelect);
        data.putSerializable("EXTRA_ORDER_BY", orderBy);
        labelsFragment = createFragment(origin);
        labelsFragment.setArguments(data);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment is added to the container, not swapped in for an existing one.
        transaction.add(R.id.labels_fragment_container, labelsFragment);
        transaction.commit();
    }

    private void logScreenView() {
        try {
            // Parsed again here, independently of resolveTitle; a parse failure goes to the catch
            // below instead of tracking any event.
            Labels.Origin originType = Labels.Origin.from(origin);
            switch (originType) {
                case GEOLOCALIZED: {
                    AnalyticsManager.monitor.trackEvent(Event.SEARCH_PLACES_SCREEN);
                    break;
                }
                case TAGGED: {
                    AnalyticsManager.monitor.trackEvent(Event.SEARCH_THEMES_SCREEN);
                    break;
                }
                case FACE: {
                    AnalyticsManager.monitor.trackEvent(Event.SEARCH_PEOPLE_SCREEN);
                    break;
                }
                default: {
                    // Reached only for parsed origins other than the three tracked ones; the
                    // supplier builds the message only when debug logging asks for it.
                    Logger.debugWith(TAG_LOG, () -> wrongOriginMessage(originType));
                }
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            Logger.debugWith(TAG_LOG, AndroidLabelsScreen::invalidOriginMessage);
        }
    }

    private static String wrongOriginMessage(Labels.Origin origin) {
        return "Wrong origin: " + origin;
    }

    private static String invalidOriginMessage() {
        return "Invalid origin";
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action-bar up arrow enabled in onCreate behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

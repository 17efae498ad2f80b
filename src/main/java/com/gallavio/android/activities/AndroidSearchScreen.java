package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.activities.view.DelayedSearchListener;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.controller.StringCallback;
import com.gallavio.util.Logger;

import analytics.AnalyticsManager;
import app.display.ScreenContainer;
import app.display.SearchScreen;
import tracking.AnalyticsParams;

/**
 * Search in the items of the source REFRESHABLE_PLUGIN_ID_PARAM. Each query filters the source's
 * result grid; an empty query brings back the suggestion page, when the screen has one.
 */
public class AndroidSearchScreen extends ScreenBasicFragmentActivity implements SearchScreen {

    private static final String TAG_LOG = "AndroidSearchScreen";

    protected SearchScreenController searchController;

    private View suggestionsContainer;
    private View resultsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsearch);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        suggestionsContainer = findViewById(R.id.search_suggestions_container);
        resultsContainer = findViewById(R.id.search_results_container);

        int sourceId = getIntent().getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", -1);
        Controller controller = Controller.getInstance();
        searchController = new SearchScreenController(this, sourceId,
                controller.getConnectionProvider(), controller.getLabels());
        searchController.initialize();

        Fragment suggestions = createSuggestionFragment(sourceId);
        if (suggestions != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_suggestions_container, suggestions)
                    .commit();
        }

        SearchView searchView = findViewById(R.id.search_view);
        searchView.setQueryHint(getIntent().getStringExtra("EXTRA_SEARCH_HINT"));
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new DelayedSearchListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // DelayedSearchListener calls this on its timer thread.
                runOnUiThread(() -> searchController.search(query));
                return true;
            }
        }));
    }

    /**
     * The page shown while the query is empty; none by default.
     */
    protected Fragment createSuggestionFragment(int sourceId) {
        return null;
    }

    protected Bundle createSourceArguments(int sourceId) {
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourceId);
        return args;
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
    public void setResultWidget(ScreenContainer container) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_results_container, (Fragment) container)
                .commit();
    }

    @Override
    public void reportNewSearchQuery(ExtraValue extraValue) {
        AnalyticsParams params = new AnalyticsParams();
        params.putValue(ExtraKey.ITEM, extraValue);
        AnalyticsManager.monitor.track(Event.SEARCH, params);
    }

    @Override
    public void showSuggestionPage(boolean shouldBeShown) {
        suggestionsContainer.setVisibility(shouldBeShown ? View.VISIBLE : View.GONE);
        resultsContainer.setVisibility(shouldBeShown ? View.GONE : View.VISIBLE);
    }

    @Override
    public void reportNewState(SearchScreenController.SearchScreenState state) {
        Logger.debugWith(TAG_LOG, () -> "Search state: " + state);
    }

    @Override
    public void setFilterController(StringCallback callback) {
        searchController.setQueryListener(callback);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_ID;
    }
}

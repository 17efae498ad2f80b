/*
 * Hosts a single-page ViewPager that shows one source's items narrowed by a filter taken from the
 * launching intent. The filter can be a label id, a cloud service, a media type, an extensions
 * filter, a favorite flag, an artist or a date range. onCreate reads those extras into fields. The
 * pager adapter then copies them into the arguments of the lazily built list fragment, and
 * attachNavigator turns them into one analytics event. A RefreshListener is built and registered
 * at the end of onCreate, signalled on resume and when a label or artist empties, and unregistered
 * in onDestroy; back presses and the import and labeling activity results act through the one
 * fragment the adapter holds.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.controller.RefreshListener;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelUtils;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.gallery.GalleryFastScroller;

import app.display.BaseScreen;
import app.display.FileImporter;
import app.display.OptionsMenuScreen;
import app.gridview.ItemsRemovedListener;

import analytics.AnalyticsManager;
import app.analytics.EventExtras;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import widget.BackPressHandler;
import app.view.FullSourceView;
import sourceview.RefreshableView;
import refreshable.RefreshableContainer;

import tracking.AnalyticsParams;

import java.io.File;

/**
 * The container interfaces it implements all hand out the single fragment held by
 * FilteredPagerAdapter, cast to whatever view type the caller asks for.
 */
public class AndroidSourceFilteredView extends ScreenBasicFragmentActivity implements OptionsMenuScreen, ItemsRemovedListener,
        GalleryFastScroller.FastScrollerContainer, RefreshableContainer {

    protected Controller controller;
    protected SyncSource source;
    protected String service;
    /**
     * Label id from the _label extra; both null and 0 mean that getFilterNode looks up no label
     * record.
     */
    protected Long label;
    protected String mediaType;
    protected ExtensionsFilter extensionsFilter;
    /**
     * Set only from the _favorite extra; it stays false when that extra is absent.
     */
    protected boolean favorite;
    private String artist;
    private DateRange dateRange;

    /**
     * Created by createController at the very end of onCreate, so it is null before then; it stays
     * registered until onDestroy.
     */
    protected RefreshListener sourceController;

    protected ViewPager viewPager;
    private FilteredPagerAdapter pagerAdapter;

    /**
     * Adds the CLOUD extra, holding the origin's name, only when the record's origin parses to
     * DEFAULT. Any other origin, or a string that Origin.from rejects, leaves params unchanged.
     * The same params object comes back, so calls can be chained.
     */
    private AnalyticsParams addCloudOrigin(Record fileNode, AnalyticsParams params) {

        String origin = LabelUtils.getOrigin(fileNode);
        Labels.Origin from;
        try {
            from = Labels.Origin.from(origin);
            if (from.equals(Labels.Origin.DEFAULT)) {
                params.putStringExtra(ExtraKey.CLOUD, from.toString());
            }
        } catch (Labels.Origin.InvalidOriginException e) {

        }
        return params;
    }

    /**
     * The type lookup runs before the cloud lookup and both write into the same params, so a
     * DEFAULT origin can yield both a TYPE and a CLOUD extra.
     */
    private AnalyticsParams addOriginExtras(Record fileNode, AnalyticsParams params) {
        params = addTypeFromOrigin(fileNode, params);
        params = addCloudOrigin(fileNode, params);
        return params;
    }

    /**
     * Maps the record's origin field to a TYPE extra. For DEFAULT the type depends on the source
     * label instead: a "music" source gives TYPE_PLAYLIST, while a label other than gallery, music
     * or files leaves type null. An unparseable origin is swallowed, and a null type means no TYPE
     * extra is written.
     */
    private AnalyticsParams addTypeFromOrigin(Record fileNode, AnalyticsParams params) {
        String origin = fileNode.getStringField(fileNode.getFieldIndex("origin"));

        ExtraValue type = null;
        try {
            Labels.Origin from = Labels.Origin.from(origin);
            switch (from) {
                case TAGGED: {
                    type = ExtraValue.TYPE_THEME;
                    break;
                }
                case GEOLOCALIZED: {
                    type = ExtraValue.TYPE_PLACE;
                    break;
                }
                case EVENT: {
                    type = ExtraValue.TYPE_EVENT;
                    break;
                }
                case DEFAULT: {
                    String sourceLabel = source.getLabel();
                    switch (sourceLabel) {
                        case "gallery":
                            type = ExtraValue.TYPE_ALBUM;
                            break;
                        case "music":
                            type = ExtraValue.TYPE_PLAYLIST;
                            break;
                        case "files":
                            type = ExtraValue.TYPE_SET;
                            break;
                    }
                    break;
                }
                case FLASHBACK: {
                    type = ExtraValue.TYPE_FLASHBACK;
                    break;
                }
                case FACE: {
                    type = ExtraValue.TYPE_FACE;
                    break;
                }
            }
        } catch (Labels.Origin.InvalidOriginException e) {}
        if (type != null) {
            params.putExtra(ExtraKey.TYPE, type);
        }
        return params;
    }

    @Override
    public View getToolbarView() {
        return findViewById(R.id.toolbar);
    }

    /**
     * Adds at most one TYPE extra, chosen by precedence: mediaType first, then the extensions
     * filter, then favorite, then artist. For example, with mediaType null and an extensions
     * filter named "pdf", TYPE_PDF is added even if favorite is true. A visible name outside the
     * listed cases adds nothing and does not fall through to favorite or artist.
     */
    private void addTypeFilter(AnalyticsParams params) {
        if (mediaType != null) {
            params.putStringExtra(ExtraKey.TYPE, mediaType);
        } else if (extensionsFilter != null) {
            switch (extensionsFilter.getVisibleName()) {
                case "video":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_VIDEO);
                    break;
                case "media":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_MEDIA);
                    break;
                case "document":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_DOCUMENT);
                    break;
                case "spredsheet":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_SPREDSHEET);
                    break;
                case "presentation":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_PRESENTATION);
                    break;
                case "mp3":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_MP3);
                    break;
                case "aac":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_AAC);
                    break;
                case "archive":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_ARCHIVE);
                    break;
                case "text":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_TEXT);
                    break;
                case "pdf":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_PDF);
                    break;
                case "webpage":
                    params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_WEBPAGE);
                    break;
            }
        } else if (favorite) {
            params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_FAVORITE);
        } else if (artist != null) {
            params.putExtra(ExtraKey.TYPE, ExtraValue.TYPE_ARTIST);
        }
    }

    /**
     * Sends one analytics event per call, and only when onCreate resolved a source. ITEM always
     * comes from the source label. After that, a label record takes priority, then the service
     * name as CLOUD. Only when neither is set does the type filter run, so a labelled view never
     * reports mediaType or favorite.
     */
    @Override
    protected void attachNavigator(Activity activity) {
        if (source != null) {
            AnalyticsParams params = new AnalyticsParams();

            params.putExtra(ExtraKey.ITEM, EventExtras.itemExtraForSource(source.getLabel()));

            Record filterNode = getFilterNode();
            if (filterNode != null) {
                params = addOriginExtras(filterNode, params);
            } else if (service != null) {
                params.putStringExtra(ExtraKey.CLOUD, service);
            } else {
                addTypeFilter(params);
            }
            AnalyticsManager.monitor.trackEvent(getAnalyticsEvent(), params);
        }
    }

    @Override
    public void onAllItemsRemovedFromLabel() {
        sourceController.onStop();
    }

    @Override
    public void onAllItemsRemovedFromArtist() {
        sourceController.onResume();
    }

    /**
     * Overridable factory. onCreate calls it once, after the filter fields and pager are set up,
     * and keeps the result in sourceController.
     */
    protected RefreshListener createController() {
        return new RefreshListener(controller, this, source);
    }

    /**
     * Looks up the label's record in the controller's label table. A null label or an id of 0
     * skips the lookup and yields null, which makes attachNavigator fall back to the service or
     * type extras.
     */
    protected Record getFilterNode() {
        Record filterNode = null;
        if (label != null && label != 0) {
            filterNode = MediaMetadataUtils.getLabelRecord(label, controller.getLabels().getTable());
        }
        return filterNode;
    }


    /**
     * Adapter with exactly one page. It builds the filtered list fragment on the first request and
     * keeps it, so later calls return the same instance.
     */
    public class FilteredPagerAdapter extends FragmentPagerAdapter {

        /**
         * Cached page-0 fragment, set either by getItem or, after recreation, by
         * getCurrentFragment.
         */
        private Fragment fragment;

        public FilteredPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 exists, matching getCount; any other position yields null.
            if(position == 0) {
                if(fragment == null) {
                    // Requires a non-null source whose template data is an AndroidFullSourceView,
                    // because of this cast.
                    fragment = (AndroidFullSourceView) source.getTemplateData();
                    // Each active filter becomes one argument. Unset filters are left out rather
                    // than stored as null or false, so the fragment receives only the filters in
                    // force.
                    Bundle bundle = new Bundle();
                    if (label != null) {
                        bundle.putLong("EXTRA_FILTER_BY_LABEL", label);
                    }
                    if (service != null) {
                        bundle.putString("EXTRA_FILTER_BY_SERVICE", service);
                    }
                    if (mediaType != null) {
                        bundle.putString("EXTRA_FILTER_BY_MEDIA_TYPE", mediaType);
                    }
                    if (extensionsFilter != null) {
                        bundle.putSerializable("FILTER_BY_EXTENSION", extensionsFilter);
                    }
                    if (artist != null) {
                        bundle.putSerializable("EXTRA_FILTER_BY_ARTIST", artist);
                    }
                    if (favorite) {
                        bundle.putBoolean("EXTRA_FILTER_BY_FAVORITE", true);
                    }
                    if (dateRange != null) {
                        bundle.putSerializable("EXTRA_FILTER_BY_DATERANGE", dateRange);
                    }
                    fragment.setArguments(bundle);
                }
                return fragment;
            }
            return null;
        }

        /**
         * Returns null when getItem has not run and no restored AndroidFullSourceView exists;
         * onBackPressed and onActivityResult check for that.
         */
        public Fragment getCurrentFragment() {
            // After recreation the pager restores its page without calling getItem, so pick up
            // the restored fragment from the fragment manager.
            if (fragment == null) {
                for (Fragment restored : getSupportFragmentManager().getFragments()) {
                    if (restored instanceof AndroidFullSourceView) {
                        fragment = restored;
                        break;
                    }
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar and pager are looked up by id below.
        setContentView(getLayoutResId());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The controller must exist before the source lookup and every later step that uses it.
        controller = AppInitializer.fromContext(this).getController();

        source = controller.getTaskQueue().getSource(getIntent().getIntExtra("_sourceId", 2048));

        // Each extra is read only when present, so a missing key leaves its field at the default
        // (null, or false for favorite) instead of a Bundle default such as 0L.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("_label")) {
                this.label = bundle.getLong("_label");
            }
            if (bundle.containsKey("_service")) {
                this.service = bundle.getString("_service");
            }
            if (bundle.containsKey("_mediaType")) {
                this.mediaType = bundle.getString("_mediaType");
            }
            if (bundle.containsKey("_extensions")) {
                this.extensionsFilter = (ExtensionsFilter)bundle.getSerializable("_extensions");
            }
            if (bundle.containsKey("_favorite")) {
                this.favorite = bundle.getBoolean("_favorite");
            }
            if (bundle.containsKey("_artist")) {
                this.artist = bundle.getString("_artist");
            }
            if (bundle.containsKey("_dateRange")) {
                this.dateRange = (DateRange) bundle.getSerializable("_dateRange");
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The adapter is attached only after the filter fields are filled, since its getItem
        // copies them into the fragment's arguments.
        pagerAdapter = new FilteredPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.actsourcefiltered_view_pager);
        viewPager.setAdapter(pagerAdapter);

        // Created last, once source and controller are known; onDestroy unregisters it.
        sourceController = createController();
        sourceController.registerListener();
    }

    /**
     * Overridable hook; attachNavigator sends this event.
     */
    protected Event getAnalyticsEvent() {
        return Event.SEARCH_FILTERED_SCREEN;
    }

    /**
     * Overridable hook; the layout it names must contain the toolbar and
     * actsourcefiltered_view_pager ids that onCreate looks up.
     */
    protected int getLayoutResId() {
        return R.layout.actsourcefilteredview;
    }

    protected RefreshListener getController() {
        return sourceController;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sourcefilteredview, menu);
        return true;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sourceController.unregisterListener();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up navigation goes through onBackPressed, so the current fragment can consume it
            // before the activity closes.
            case android.R.id.home:
                onBackPressed();
                return true;
            // Both label actions pass getLabelFilter, which is null when the screen was opened
            // without a label.
            case R.id.menu_label_rename:
                LabelActionController.showNameFaceDialog(this, getLabelFilter(), Controller.getInstance().getTaskQueue().getSource(2048));
                return true;
            case R.id.menu_label_delete:
                new LabelActionController(controller, source, this).deleteLabel(getLabelFilter(), null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new Label from the stored id on each call; returns null when no _label extra was
     * given.
     */
    protected Label getLabelFilter() {
        if (this.label == null) {
            return null;
        }
        return new Labels().getLabelById(this.label);
    }

    /**
     * Returns whatever the connection provider answers for this screen, passing along the stored
     * no_connection_toast text.
     */
    protected boolean hasNetwork() {
        return controller.getConnectionProvider().isScreenVisible(this,
                controller.getStorage().getString("no_connection_toast"));
    }

    /**
     * Does nothing here; requests to show or hide tabs have no effect on this screen.
     */
    @Override
    public void showTabsBar(boolean result) {}

    /**
     * Request codes are matched against ScreenID ordinals, so the launcher must start the other
     * screen with that same ordinal. In every branch, a result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID.ordinal()) {
            if (resultCode == RESULT_OK) {
                // Finishes only when the connection screen reports that the account was
                // disconnected; a missing or false flag keeps this screen open.
                if (data.hasExtra("RESULT_ACCOUNT_DISCONNECTED")) {
                    if (data.getBooleanExtra("RESULT_ACCOUNT_DISCONNECTED", false)) {
                        finish();
                    }
                }
            }
        } else if (requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal()) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("RESULT_PATH_SELECTED")) {
                    // The chosen destination goes to the current view's file importer along with
                    // PARAM_BWS_FORCED, which defaults to false. Nothing is imported when there is
                    // no current view or no importer.
                    File pathToStoreResult = (File) data.getSerializableExtra("RESULT_PATH_SELECTED");
                    if (Logger.isLoggable(Logger.DEBUG)) {
                        Logger.debug(AndroidSourceFilteredView.class.getSimpleName(),
                                "Selected path result: " + pathToStoreResult.getPath());
                    }
                    // Import files
                    FullSourceView currentSourceView = (FullSourceView) getCurrentRefreshableView();
                    if (currentSourceView != null) {
                        FileImporter importer = currentSourceView.getController().getSyncHelper();
                        if (importer != null) {
                            importer.importFile(pathToStoreResult, this, data.getBooleanExtra("PARAM_BWS_FORCED", false));
                        }
                    }
                }
            }
        } else if (requestCode == 123) {
            // Label-picker results end the current view's action mode before the items are
            // handled. The existing-label extra is checked before the create-new one, so a result
            // carrying both only adds to the existing label.
            if(resultCode == RESULT_OK) {
                //get current full source view and its element selected, then operate...
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    FullSourceView currentSourceView = (FullSourceView) getCurrentRefreshableView();
                    if (currentSourceView != null) {
                        androidx.appcompat.view.ActionMode actionMode = currentSourceView.getController().getDataSource();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        // This runs only when a current view exists; without one, the selected
                        // label result is dropped.
                        ActivityResultUtils.addItemsToLabel(data, (BaseScreen) getUiScreen(), controller);

                    }
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    FullSourceView currentSourceView = (FullSourceView) getCurrentRefreshableView();
                    if (currentSourceView != null) {
                        androidx.appcompat.view.ActionMode actionMode = currentSourceView.getController().getDataSource();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        ActivityResultUtils.createLabelWithItems(data, (BaseScreen) getUiScreen(), controller);
                    }
                }
            }
        }
    }

    /**
     * Both accessors return the adapter's single fragment cast to the requested type, or null when
     * none exists yet.
     */
    @Override
    public FullSourceView getCurrentFullSourceVIew() {
        return (FullSourceView) pagerAdapter.getCurrentFragment();
    }

    @Override
    public RefreshableView getCurrentRefreshableView() {
        return (RefreshableView) pagerAdapter.getCurrentFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including the first one right after onCreate.
        sourceController.onIdle();
    }

    @Override
    public void reloadOptionsMenu() { }

    /**
     * The current fragment gets the back press first. Only when there is no fragment, or it
     * returns false, does the default behavior run, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        BackPressHandler backPressHandler= getCurrentRefreshableView();

        boolean retVal =  backPressHandler == null
                ? false
                : backPressHandler.onBackPressed();

        if (!retVal) {
            super.onBackPressed();
        }
    }
}

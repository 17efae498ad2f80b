/*
 * Shows a source's media as a thumbnail grid driven by a FullSourceViewController. onCreate
 * fetches the app-wide controller and host activity; onCreateView then builds a pulsing
 * "searching" animation, pushes any filters found in the arguments bundle into the controller and
 * restores the selected ids. onResume subscribes to the controller's selection stream, and each
 * FullSourceViewState hands a new items cursor to the metadata adapter on the UI thread, shows or
 * hides the searching indicator and forwards messages. createAdapter picks a metadata adapter by
 * layout type and wraps it, disabled, in a CompositeAdapter until setMetadataActive turns it on.
 * Empty-state placeholders and menu visibility come from the controller's search, filter and
 * refresh state.
 */
package com.gallavio.android.activities;

import app.search.media.MediaQuerySource;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.model.FolderPickerContract;
import com.gallavio.util.Logger;
import com.gallavio.util.RxLogs;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;
import app.display.MainScreen;

import app.plugins.RefreshablePluginKt;

import android.view.animation.AccelerateDecelerateInterpolator;

import app.view.FullSourceView;
import sourceview.RefreshableView;

import media.plugin.MediaTypePluginManager;

import java.util.ArrayList;
import java.util.List;

import tracking.AnalyticsParams;

import app.source.view.FullSourceViewState;

import org.jetbrains.annotations.NotNull;

import app.gallery.CompositeAdapter;
import app.gallery.CursorAdapter2;
import app.gallery.DefaultThumbnailAdapter;
import app.gallery.MediaMetadataAdapter;
import app.gallery.MosaicMetadataAdapter;
import app.gallery.ItemSectionProvider;
import app.gallery.ThumbnailGridAdapter;
import app.gallery.TimeframeBucket;

/**
 * Abstract, so a concrete subclass is needed; the code here leans on inherited members such as
 * getController(), getRefreshablePlugin(), messageResolver, customization and getDisposable().
 */
public abstract class AndroidFullSourceView extends AndroidThumbnailsGridView implements FullSourceView, RefreshableView {

    /**
     * Argument key whose value is read with getSerializable and cast to ExtensionsFilter in
     * applyArgumentFilters.
     */
    public static final String FILTER_BY_EXTENSION = "FILTER_BY_EXTENSION";

    // Value must be long
    public static final String EXTRA_FILTER_BY_LABEL = "EXTRA_FILTER_BY_LABEL";

    //Value must be String
    public static final String EXTRA_FILTER_BY_SERVICE = "EXTRA_FILTER_BY_SERVICE";

    //Value must be String
    public static final String EXTRA_FILTER_BY_MEDIA_TYPE = "EXTRA_FILTER_BY_MEDIA_TYPE";

    // Value must be boolean
    public static final String EXTRA_FILTER_BY_FAVORITE = "EXTRA_FILTER_BY_FAVORITE";

    // Value must be String
    public static final String EXTRA_FILTER_BY_ARTIST = "EXTRA_FILTER_BY_ARTIST";

    // Value must be boolean
    public static final String EXTRA_FILTER_BY_LOCAL_ONLY = "EXTRA_FILTER_BY_LOCAL_ONLY";

    /**
     * Argument key whose String value is passed to the controller's onValue, the same entry point
     * a typed search query uses.
     */
    public static final String EXTRA_FILTER_BY_SEARCH = "EXTRA_FILTER_BY_SEARCH";

    /**
     * Value must be a Serializable DateRange; applyArgumentFilters casts it without a type check.
     */
    public static final String EXTRA_FILTER_BY_DATERANGE = "EXTRA_FILTER_BY_DATERANGE";

    /**
     * Only the key's presence is tested, so any value, including false, turns on
     * filterByAlreadyUploaded.
     */
    public static final String EXTRA_FILTER_BY_UPLOADED = "EXTRA_FILTER_BY_UPLOADED";

    /**
     * Ids remembered between showFolderPicker and onFolderPicked; saved under "selectedId" so the
     * selection survives recreation while the picker is open.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();

    // Controller / View data members
    protected Controller controller3;

    /**
     * Set by createAdapter; onDestroy clears it. Other methods cast it to MediaMetadataAdapter, so
     * each adapter built in createAdapter has to be one.
     */
    protected CursorAdapter2 metadataAdapter;

    /**
     * The adapter actually returned to the RecyclerView; it holds metadataAdapter and switches it
     * on or off through setAdapterEnabled.
     */
    protected CompositeAdapter sectionAdapter;

    /**
     * Both searching fields are assigned in onCreateView; handleMetadataState dereferences them,
     * and its subscription starts in onResume, which comes after view creation.
     */
    private View searchingView;
    private ObjectAnimator searchingAnimator;
    /**
     * Registered in a field initializer so the launcher exists before the fragment starts, as the
     * Activity Result API requires; results arrive in onFolderPicked.
     */
    final protected ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> folderPickerLauncher = registerForActivityResult(
            new FolderPickerContract(), this::onFolderPicked);

    /**
     * Cached in onCreate; setDisplayHomeAsUpEnabled does nothing while it is null.
     */
    private AppCompatActivity activity;

    /**
     * Apply arguments filters (if present) to controller
     */
    private void applyArgumentFilters() {
        // Each key is checked on its own, so several filters can stack on one controller; keys
        // absent from the bundle leave that filter untouched.
        Bundle filters = getArguments();
        if(filters != null) {
            if(filters.containsKey(EXTRA_FILTER_BY_LABEL)) {
                long labelId = filters.getLong(EXTRA_FILTER_BY_LABEL);
                // Uses controller3, which onCreate sets before onCreateView calls this method.
                getController().filterByLabel(controller3.getLabels().getLabelById(labelId));
            }
            if(filters.containsKey(EXTRA_FILTER_BY_SERVICE)) {
                String serviceId = filters.getString(EXTRA_FILTER_BY_SERVICE);
                getController().filterByService(controller3.getMediaController().findService(serviceId));
            }
            if(filters.containsKey(EXTRA_FILTER_BY_MEDIA_TYPE)) {
                String mediaType = filters.getString(EXTRA_FILTER_BY_MEDIA_TYPE);
                getController().filterByMediaType(mediaType);
            }
            if (filters.containsKey(FILTER_BY_EXTENSION)) {
                getController().filterByExtension((ExtensionsFilter) filters.getSerializable(FILTER_BY_EXTENSION));
            }
            // Favorite and local-only filters act only when the flag is true; false does not clear
            // an existing filter.
            if(filters.containsKey(EXTRA_FILTER_BY_FAVORITE) && filters.getBoolean(EXTRA_FILTER_BY_FAVORITE)) {
                getController().filterByFavorite(true);
            }
            if(filters.containsKey(EXTRA_FILTER_BY_ARTIST)) {
                String artist = filters.getString(EXTRA_FILTER_BY_ARTIST);
                getController().filterByArtist(artist);
            }
            if(filters.containsKey(EXTRA_FILTER_BY_LOCAL_ONLY) && filters.getBoolean(EXTRA_FILTER_BY_LOCAL_ONLY)) {
                getController().filterByLocalOnly(true);
            }
            if (filters.containsKey(EXTRA_FILTER_BY_SEARCH)){
                String searchString = filters.getString(EXTRA_FILTER_BY_SEARCH);
                getController().onValue(searchString);
            }
            if (filters.containsKey(EXTRA_FILTER_BY_DATERANGE)){
                getController().filterByDateRange((DateRange)filters.getSerializable(EXTRA_FILTER_BY_DATERANGE));
            }
            if (filters.containsKey(EXTRA_FILTER_BY_UPLOADED)){
                getController().filterByAlreadyUploaded();
            }
        }
    }

    /**
     * returns the controller in the proper type.
     */
    @Override
    public FullSourceViewController getController() {
        // Throws ClassCastException if the inherited controller is of any other type.
        return (FullSourceViewController)super.getController();
    }

    /**
     * Reads the record's long value in the column named by key. A null value gives no section,
     * except for the "uploaded" column, where it becomes timestamp 0; a null under "uploaded"
     * yields TimeframeBucket(messageResolver, 0), while a null under any other key yields null.
     */
    private ItemSectionProvider.SectionLabel createFilterForKey(String key, Record record) {
        Long group = record.getLongValue(record.getFieldIndex(key));
        Long timestamp = group;
        // elements without an upload timestamp are grouped under 0
        if (group == null && "uploaded".equals(key)) {
            timestamp = 0L;
        }
        return (timestamp != null) ? new TimeframeBucket(messageResolver, timestamp) : null;
    }

    /**
     * A null id means the picker returned nothing; otherwise the remembered selectedIds are
     * labelled with the chosen folder.
     */
    private void onFolderPicked(Long folderPicked) {
        if (folderPicked != null) {
            getController().emitLabelOperation(selectedIds, folderPicked);
        }
    }

    /**
     * Sections exist only when the query source has an ordering; its column becomes the grouping
     * key, so ordering by "uploaded" buckets records by upload time. Returns null with no
     * ordering.
     */
    protected MediaMetadataAdapter.SectionFactory getSectionFilter() {
        MediaMetadataAdapter.SectionFactory sectionFactory = null;
        MediaQuerySource source = getController().getQuerySource();
        if (source.getOrdering() != null) {
            sectionFactory = createSectionFilter(source.getOrdering().getColumn());
        }
        return sectionFactory;
    }

    /**
     * The lambda captures key, so each record is bucketed by that same column.
     */
    private MediaMetadataAdapter.SectionFactory createSectionFilter(final String key) {
        return (record -> createFilterForKey(key, record));
    }

    @Override
    public void invalidateSectionFactory() {
        if(metadataAdapter != null) {
            ((MediaMetadataAdapter) metadataAdapter).setSectionFactory(getSectionFilter());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The controller gets the result only after the superclass has handled it, and only if a
        // controller exists.
        super.onActivityResult(requestCode, resultCode, data);
        FullSourceViewController controller = getController();
        if(controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back handling is delegated entirely to the controller; the home button reuses this path.
        return getController().onBackPressed2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, where applyArgumentFilters reads labels and services
        // from it.
        this.controller3 = AppInitializer.getInstance().getController();
        activity = (AppCompatActivity) getActivity();
        // Relies on activity having been assigned on the line above; without a support action bar
        // nothing changes.
        setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        searchingView = view.findViewById(R.id.fullsource_searching);
        // Scales the searching image to 1.5x and back over 1000 ms each way, reversing forever,
        // which makes a pulse; the animator is only started by handleMetadataState.
        searchingAnimator = ObjectAnimator.ofPropertyValuesHolder(view.findViewById(R.id.fullsource_searching_image),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.5f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.5f));
        searchingAnimator.setDuration(1000L);
        searchingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        searchingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        searchingAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        // Runs on every view creation, so argument filters are reapplied after the view is
        // rebuilt.
        applyArgumentFilters();
        if(savedInstanceState != null) {
            // Replaces the field with the saved list; the unchecked cast expects what
            // onSaveInstanceState stored.
            selectedIds = (ArrayList<Long>) savedInstanceState.getSerializable("selectedId");
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapters makes the null checks in applyMetadataCursor, applyMetadataActive
        // and invalidateSectionFactory turn late calls into no-ops.
        metadataAdapter = null;
        sectionAdapter = null;
    }

    @Override
    public void onMultiselectItemSelected(int position) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The message lambda is built only if debug logging evaluates it.
        Logger.debugWith("AndroidFullSourceView", () -> selectedMenuItemMessage(item));
        switch (item.getItemId()) {
            case R.id.menuid_layout:
                // Passes the current span layout so the order dialog can reflect the grid as
                // shown.
                getController().showOrderDialog(getCurrentRecyclerViewSpansInfo());
                return true;
            case R.id.menuid_enter_multiselect:
                getController().postMultiSelectMode(true);
                return true;
            case R.id.menuid_view_order:
                getController().showViewOrderDialog();
                return true;
            case R.id.menuid_viewconnection:
                getController().openServiceConnectionScreen();
                return true;
            case android.R.id.home:
                // The toolbar Up arrow behaves exactly like the system back action.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static String selectedMenuItemMessage(MenuItem item) {
        return " Selected menu item " + item.getTitle() ;
    }

    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Menu preparation can run before a controller exists, so every change below is skipped in
        // that case.
        if (getController() != null) {
            // Upload is hidden while a label, service or date range filter is set; this method
            // does not make it visible again.
            boolean hasFilters = getController().hasLabelFilter() ||
                    getController().hasServiceFilter() || getController().hasDateRangeFilter();
            MenuItem upload_menu = menu.findItem(R.id.menuid_fullsource_upload);
            if (upload_menu != null && hasFilters) {
                upload_menu.setVisible(false);
            }

            MenuItem menu_item = menu.findItem(R.id.menuid_enter_multiselect);
            if(menu_item != null) {
                SpannableString s = new SpannableString(menu_item.getTitle());
                // With zero items the multiselect entry is disabled, hidden and its title greyed;
                // the title is reset from the SpannableString in both cases.
                if(getController().getItemCount() == 0) {
                    menu_item.setEnabled(false);
                    menu_item.setVisible(false);
                    s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                }
                menu_item.setTitle(s);
            }

            menu_item = menu.findItem(R.id.menuid_viewconnection);
            if (menu_item != null) {
                menu_item.setVisible(getController().hasServiceFilter());
            }
            // The cast entry is visible only while the refreshable plugin reports read-only.
            menu_item = menu.findItem(R.id.media_route_menu_item_chromecast);
            if (menu_item != null) {
                menu_item.setVisible(getRefreshablePlugin().isReadOnly());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes on every resume; the subscription is added to the inherited disposable
        // container, which owns its lifetime, and errors are only logged.
        getDisposable().add(getController()
                .getSelectionStream()
                .compose(RxLogs.logObservableTransformer("AndroidFullSourceView"))
                .subscribe(this::handleMetadataState, RxUtils.logError));
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // Stored before calling super so the key is part of the saved bundle.
        outState.putSerializable("selectedId", selectedIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void reportSessionToMonitor() {
        AppCompatActivity containerActivity = getContainerActivity();
        // Session reporting only happens when the host is a MainScreen; other hosts report
        // nothing.
        if(containerActivity instanceof MainScreen) {
            ((MainScreen)containerActivity).reportSessionToMonitor();
        }
    }

    @Override
    public void reportToMonitor(@NonNull Event event, @NonNull AnalyticsParams params) {
        getAnalytics().trackEventWithParams(event, params);
    }

    @Override
    public void reportToMonitor(@NonNull Event event) {
        getAnalytics().trackEvent(event);
    }

    @Override
    public void runOnUIThread(Runnable action) {
        // Without a container activity the action is dropped, not queued.
        if(getContainerActivity() != null) {
            getContainerActivity().runOnUiThread(action);
        }
    }

    /**
     * Sets display home as Up enabled state.
     * @param state the state.
     */
    public void setDisplayHomeAsUpEnabled(boolean state) {
        if(activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(state);
            }
        }
    }
    
    private static String metadataActiveMessage(boolean active) {
        return "setMetadataActive: " + active;
    }
    
    /**
     * Does nothing until createAdapter has built sectionAdapter, or after onDestroy.
     */
    private void applyMetadataActive(boolean active) {
        if(sectionAdapter != null){
            sectionAdapter.setAdapterEnabled(metadataAdapter, active);
        }
    }

    private static String updateMetadataMessage() {
        return "updateMetadata";
    }

    private static String metadataClosedMessage() {
        return "Metadata cursor is closed, view will not be updated";
    }

    private static String metadataErrorMessage() {
        return "Error while updating metadata";
    }

    /**
     * Must run on the UI thread. The same cursor only triggers notifyDataSetChanged; a different
     * one is swapped in with changeCursor. Failures are logged and not rethrown.
     */
    private void applyMetadataCursor(Cursor metadata){
        if(metadataAdapter != null) {
            try {
                if (metadataAdapter.getCursor() != metadata) {
                    metadataAdapter.changeCursor(metadata);
                } else {
                    metadataAdapter.notifyDataSetChanged();
                }
            } catch (Throwable t) {
                Logger.errorWithCause("AndroidFullSourceView", AndroidFullSourceView::metadataErrorMessage, t);
            }
        }
    }

    private void updateMetadata(final Cursor metadata) {
        Logger.traceWith("AndroidFullSourceView", AndroidFullSourceView::updateMetadataMessage);
        // A closed cursor is rejected before posting to the UI thread; a null one is passed on to
        // the adapter.
        if (metadata != null && metadata.isClosed()){
            Logger.errorWith("AndroidFullSourceView", AndroidFullSourceView::metadataClosedMessage);
            return;
        }
        runOnUIThread(() -> applyMetadataCursor(metadata));
    }

    @Override
    public void showFolderPicker(List<Long> items) {
        // Copies the list so later changes to the caller's list don't change the remembered
        // selection.
        selectedIds = new ArrayList<>(items);
        folderPickerLauncher.launch(FolderPickerContract.getAddConfiguration());
    }

    // ---- thumbnails grid view ----

    @Override
    protected Object getEmptyViewTag() {
        // Priority: active search gives searchEmptyTag, then the current filter's lock, otherwise
        // defaultEmptyTag.
        Object lock = defaultEmptyTag;
        if (getController().isSearchActive()){
            lock = searchEmptyTag;
        }
        else if (getController().getCurrentFilter() != null) {
            ViewFilter filter = getController().getCurrentFilter();
            if(filter != null) {
                lock = filter.getLock();
            }
        }
        return lock;
    }

    protected void handleMetadataState(@NotNull FullSourceViewState state) {
        // The cursor update is skipped when the state has no cursor, so the adapter keeps its
        // previous data.
        if (state.getItemsCursor() != null) {
            updateMetadata(state.getItemsCursor());
        }
        // The animator is started while searching; when not searching the view is hidden and the
        // animator is not stopped here.
        if (state.getSearching()){
            searchingView.setVisibility(View.VISIBLE);
            searchingAnimator.start();
        }
        else {
            searchingView.setVisibility(View.GONE);
        }
        // Blank or null messages are not shown.
        if (StringUtil.isNotBlank(state.getMessage()))
        {
            // messages are shown through the connection provider
            controller3.getConnectionProvider().showMessage(state.getMessage());
        }
    }

    protected int getPlaceholderImageResource() {
        // Expects the plugin's secondary icon value to be an Integer drawable resource id.
        return (Integer) customization.getSecondaryIcon(getRefreshablePlugin().getId()).getValue();
    }

    protected String getPlaceholderText() {
        return messageResolver.getStringForSuffix("source_placeholder_fullview_text", getRefreshablePlugin().getNameKey());
    }

    protected String getPlaceholderTitle() {
        return messageResolver.getStringForSuffix("source_placeholder_fullview_title", getRefreshablePlugin().getNameKey());
    }

    private Object getMetadataTag() {
        return defaultEmptyTag;
    }

    @Override
    protected void fillEmptyView(ViewGroup emptyView) {
        // A search in progress takes precedence over every other placeholder.
        if(getController().isSearchActive()) {
            inflateSearchEmptyView(emptyView);
            return;
        }
        String title = getPlaceholderTitle();
        String text = getPlaceholderText();
        Object lockTag = getMetadataTag();
        int imageId = getPlaceholderImageResource();
        boolean showLoadingPlaceholder = false;
        // A current filter supplies the title, description, image value and lock tag in place of
        // the plugin defaults.
        if (getController().getCurrentFilter() != null) {
            ViewFilter filter = getController().getCurrentFilter();
            if(filter != null) {
                title = filter.getSortKey(messageResolver);
                text = filter.getDescription(messageResolver);
                imageId = filter.getCount();
                lockTag = filter.getLock();
            }
        }
        else  if(!controller3.getRefreshTrigger().isRunning() && RefreshablePluginKt.hasPositiveLimit(getRefreshablePlugin())) {
            showLoadingPlaceholder = false;
        }
        else {
            title = messageResolver.getString("loading_string");
            showLoadingPlaceholder = true;
        }

        if(showLoadingPlaceholder) {
            inflateLoadingPlaceholder(title, imageId, emptyView);
        }
        else {
            // The lock tag is attached only for the big placeholder, not the loading one.
            emptyView.setTag(lockTag);
            inflateBigPlaceholder(title, text, imageId, emptyView);
        }
    }

    protected void inflateLoadingPlaceholder(String title, int imageId, ViewGroup container) {
        // Inflates into container; the optional title and image are filled only if the layout
        // provides them.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewloadingplaceholder, container);
        TextView lblTitle = container.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        if(lblTitle != null) {
            lblTitle.setText(title);
        }
        ImageView imgPlaceholder  = container.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if(imgPlaceholder != null) {
            imgPlaceholder.setImageResource(imageId);
        }
    }

    protected void inflateBigPlaceholder(String title, String text, int imageId, ViewGroup container) {
        // Unlike the loading variant, these views are used without null checks, so the layout must
        // contain all three ids.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, container);
        TextView lblTitle = container.findViewById(R.id.sourceviewplaceholder_lblTitle);
        lblTitle.setText(title);
        TextView lblText = container.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        lblText.setText(text);
        ImageView imgPlaceholder  = container.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        imgPlaceholder.setImageResource(imageId);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(){
        // Mosaic and Grid get dedicated adapters; any other layout type falls back to
        // ThumbnailGridAdapter.
        if(ThumbnailsGridView.LayoutType.Mosaic.equals(getLayoutType())) {
            metadataAdapter = new MosaicMetadataAdapter(
                    MediaTypePluginManager.createStreamProvider((BaseScreen) getContainerUiScreen()),
                    getController(),
                    getSectionFilter(),
                    getRefreshablePlugin().isActive(),
                    MOSAIC_VIEW_GRID_INFO_DEFAULT.getColumn());
        }
        else if(ThumbnailsGridView.LayoutType.Grid.equals(getLayoutType())) {
            metadataAdapter = new DefaultThumbnailAdapter(
                    MediaTypePluginManager.createStreamProvider((BaseScreen) getContainerUiScreen()),
                    getController(),
                    getSectionFilter(),
                    getRefreshablePlugin().isActive());
        }
        else {
            metadataAdapter = new ThumbnailGridAdapter(
                    MediaTypePluginManager.createStreamProvider((BaseScreen) getContainerUiScreen()),
                    getController(),
                    getSectionFilter(),
                    getRefreshablePlugin().isActive());
        }

        ((MediaMetadataAdapter)metadataAdapter).setTable(getController().getTable());

        sectionAdapter = new CompositeAdapter();
        sectionAdapter.registerAdapter(metadataAdapter);
        // Starts disabled, so no items show until setMetadataActive(true) enables the metadata
        // adapter.
        sectionAdapter.setAdapterEnabled(metadataAdapter, false);
        return sectionAdapter;
    }

    @Override
    public void setMetadataActive(boolean active) {
        Logger.traceWith("AndroidFullSourceView", () -> metadataActiveMessage(active));
        // Posted to the UI thread because the composite adapter is changed there; dropped if no
        // activity is attached.
        runOnUIThread(() -> applyMetadataActive(active));
    }

    /**
     * Returns the inner metadata adapter, not the composite given to the RecyclerView; null before
     * createAdapter and after onDestroy.
     */
    public RecyclerView.Adapter getMetadataAdapter() {
        return this.metadataAdapter;
    }
}

/*
 * Runs a content-picking screen that lets another app choose pictures, videos or documents and
 * returns them as readable URIs. It builds a tabbed pager of thumbnail grids, filtered by the
 * request's MIME type. Each grid is registered in thumbnailViews when the pager creates it. In
 * single-select mode a tap goes straight to the download path. In multi-select mode the done
 * button gathers the selections of every grid. Items without a usable local file are fetched by a
 * background task before the result intent is set. Views are built only after storage access is
 * confirmed, and onResume runs its credential check only once initViews has run.
 */
package com.gallavio.android.activities;

import app.android.AndroidMediaUtils;
import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import media.plugin.MediaTypePluginManager;
import app.view.FullSourceView;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.DelayedSearchListener;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.ItemFileDownloader;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RemoteUrlItem;
import com.gallavio.client.source.MediaSyncSource;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AndroidGetContentFromScreen extends ScreenBasicFragmentActivity {

    private static final String TAG_LOG = "AndroidGetContentFromScreen";

    /**
     * Bundle key under which loginTriggered survives activity recreation, written in
     * onSaveInstanceState and read back in onCreate and onRestoreInstanceState.
     */
    private final String loginTriggeredKey = "LOGIN_TRIGGERED_KEY";

    /**
     * Grid fragments keyed by their plugin id, filled by configureGrid each time a pager adapter
     * creates a fragment; a later fragment for the same plugin replaces the earlier entry. The
     * done button and the title count iterate over all values.
     */
    private Map<Integer, GetContentFromThumbnailsGridView> thumbnailViews = new HashMap<>();
    private ViewPager viewPager;
    /**
     * Set in the finally block of initViews, so onResume skips the credential redirect until the
     * views have been attempted at least once.
     */
    private volatile boolean initialized = false;

    /**
     * True once returnToSplash has sent the user away, so the next resume with credentials still
     * pending finishes this screen instead of redirecting again.
     */
    private boolean loginTriggered = false;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.GET_CONTENT_FROM_SCREEN_ID;
    }

    /**
     * Pairs a chosen record with the plugin whose table it came from; createTransfer needs the
     * plugin's source to build a downloader. The setters return this so both selection paths can
     * build an entry in one expression.
     */
    private static class SelectedItem {
        /**
         * The selected item itself
         */
        Record item;
        /**
         * The plugin that was containing the item
         */
        SyncSource plugin;

        SelectedItem setPlugin(SyncSource plugin) {
            this.plugin = plugin;
            return this;
        }

        SelectedItem setItem(Record item) {
            this.item = item;
            return this;
        }
    }

    // ---------------------------------------------------- Overridden methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a first launch the bundle is null, which leaves the flag false.
        loginTriggered = savedInstanceState != null && savedInstanceState.getBoolean(loginTriggeredKey, false);

        // When the requester reports that permission is still needed, building the views waits for
        // onRequestPermissionsResult.
        boolean permissionNeeded = Permissions.PermissionRequester.create(this).requestPicturesAndVideos();

        if(!permissionNeeded) {
            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_get_content_from, menu);

        // If not a multi select intent just hide the done button
        if (!isMultiSelect()) {
            MenuItem doneButton = menu.findItem(R.id.menuid_get_content_from_source_done);
            doneButton.setVisible(false);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.menuid_get_content_from_source_done) {
            onDoneSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Access is checked again rather than read from grantResults, so the outcome does not
        // depend on which request code or permissions were reported.
        boolean storagePermissionGranted = Permissions.PermissionChecker.create(this).hasPicturesAndVideosAccess();

        if(storagePermissionGranted) {
            initViews();
        } else {
            Logger.info(TAG_LOG, AndroidGetContentFromScreen::getStoragePermissionMessage);

            // False is passed to notifyDenied for its pending-intent argument.
            final boolean pendingIntent = false;
            Permissions.PermissionRequester.create(this).notifyDenied(pendingIntent);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NotNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        loginTriggered = savedInstanceState.getBoolean(loginTriggeredKey, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With credentials pending, the first resume goes to the splash screen and sets
        // loginTriggered. A later resume with credentials still pending closes this screen without
        // setting a result.
        if (initialized && Controller.getInstance().getConfiguration().isCredCheckPending()) {
            if (loginTriggered) {
                finish();
            } else {
                returnToSplash();
            }

        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(loginTriggeredKey, loginTriggered);
    }

    // --------------------------------------------------------- Private methods

    private static String getStoragePermissionMessage() {
        return "Storage permissions not granted. Going to show the warning popup";
    }

    private void initViews() {
        // The screen is marked as initialized even if setting up the views fails,
        // so that onResume can go on with its checks
        try {
            AppInitializer.fromContext(this);

            setContentView(R.layout.actgetcontentfrom);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            viewPager = findViewById(R.id.actgetcontentfrom_view_pager);
            viewPager.setAdapter(createPagerAdapter());

            // Init the tabs
            TabLayout tabLayout = findViewById(R.id.tablayout);
            // Tabs are shown only for the two-page source adapter; the picture and video adapters
            // report one page, so their tab strip is hidden.
            tabLayout.setVisibility(viewPager.getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setupWithViewPager(viewPager);
        } finally {
            initialized = true;
        }

    }

    private PagerAdapter createPagerAdapter() {
        if (isImageIntent()) {
            return new PicturePagerAdapter(getSupportFragmentManager());
        } else if (isVideoIntent()) {
            return new VideoPagerAdapter(getSupportFragmentManager());
        }
        return new SourcePagerAdapter(getSupportFragmentManager());
    }

    /**
     * Multiple selection is off when the intent has no extras or lacks EXTRA_ALLOW_MULTIPLE.
     */
    private boolean isMultiSelect() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(Intent.EXTRA_ALLOW_MULTIPLE)) {
            return extras.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE);
        }
        return false;
    }

    private boolean isVideoIntent() {
        String type = getIntent().getType();
        return type != null && type.startsWith("video/");
    }

    private boolean isImageIntent() {
        String type = getIntent().getType();
        return type != null && type.startsWith("image/");
    }

    /**
     * Same rule as isMultiSelect: missing extras or a missing EXTRA_LOCAL_ONLY key mean false.
     */
    private boolean isLocalOnly() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(Intent.EXTRA_LOCAL_ONLY)) {
            return extras.getBoolean(Intent.EXTRA_LOCAL_ONLY);
        }
        return false;
    }

    private GetContentFromThumbnailsGridView createDocsFragment() {
        DocsFragment docsFragment = new DocsFragment();
        configureGrid(docsFragment, null);
        return docsFragment;
    }

    private GetContentFromThumbnailsGridView createGalleryFragment(String mimeType) {
        GalleryFragment galleryFragment = new GalleryFragment();
        configureGrid(galleryFragment, mimeType);
        return galleryFragment;
    }

    /**
     * Called from the pager adapters' getItem, so it runs once per fragment instance the adapter
     * creates. The plugin is read before the listener lambda so the lambda captures the grid's own
     * plugin.
     */
    private void configureGrid(GetContentFromThumbnailsGridView view, String mimeType) {
        final SyncSource plugin = view.getRefreshablePlugin();
        view.setIsSingleItemSelected(!isMultiSelect());
        view.setMultiSelectMenuVisibility(false);
        view.setMenuCastVisibility(false);

        // Only single-select grids get a tap listener. Multi-select grids keep their selection
        // until onDoneSelected reads it.
        if (!isMultiSelect()) {
            final OnItemSelectedListener listener = itemId -> onSourceItemSelected(plugin, itemId);
            view.setOnItemSelectedListener(listener);
        }
        // Filter options reach the fragment as arguments. The local-only flag ends up holding
        // isLocalOnly(), because the later put on the same key replaces the earlier one.
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", true);
        bundle.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", isLocalOnly());

        // Only the filtered adapters pass a type ("picture" or "video"); the unfiltered gallery
        // and the docs grid pass null, so no media-type filter is set.
        if (mimeType != null) {
            bundle.putString("EXTRA_FILTER_BY_MEDIA_TYPE", mimeType);
        }

        view.setArguments(bundle);
        // keep track of the view by plugin id
        thumbnailViews.put(plugin.getId(), view);
    }

    private void onSourceItemSelected(SyncSource plugin, Long itemId) {
        Record item = MediaMetadataUtils.findItemByKey(itemId, plugin.getTable());
        // A single tap is wrapped in a one-element list so single and multiple selection share the
        // same download path.
        startDownload(SingletonListHelper.singletonListOf(new SelectedItem().setItem(item).setPlugin(plugin)));
    }

    /**
     * Returns true as soon as one item is uploaded but has no local path; an empty list returns
     * false.
     */
    private boolean needsDownload(List<SelectedItem> items) {
        for (SelectedItem item : items) {
            if (MediaMetadataUtils.isUploadedWithoutLocalPath(item.item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the selected ids of every registered grid in map iteration order, not tab order.
     * Ids whose record cannot be found in the plugin's table are dropped instead of failing the
     * whole result.
     */
    private void onDoneSelected() {
        List<SelectedItem> items = new ArrayList<>();
        for (GetContentFromThumbnailsGridView view : thumbnailViews.values()) {
            for (Long itemId : view.getController().getSelectedIds()) {
                Record item = MediaMetadataUtils.findItemByKey(itemId, view.getRefreshablePlugin().getTable());
                if (item != null) {
                    items.add(new SelectedItem().setItem(item).setPlugin(view.getRefreshablePlugin()));
                }
            }
        }
        startDownload(items);
    }

    /**
     * Sum of the selection counts of all grids, used by SelectionController.getTitle to show one
     * total across tabs.
     */
    public int getTotalSelectedItemsCount() {
        int count = 0;
        for (GetContentFromThumbnailsGridView view : thumbnailViews.values()) {
            count += view.getController().getSelectedCount();
        }
        return count;
    }

    /**
     * Returns without doing anything when canSkipDownload is true. Otherwise the bandwidth saver
     * runs the transfer, and its setResult callback starts a DownloadTask whatever boolean it
     * receives.
     */
    private void startDownload(List<SelectedItem> items) {
        if (canSkipDownload(items)) {
            return;
        }

        Controller.getInstance().getBandwidthSaver().runTransferDefault(this, new BandwidthSaverController.TransferCallback() {
            @Override
            public boolean allowBytes(long bytes) {
                // Returns true if at least one item still needing a download is larger than the
                // given byte count. For example, with bytes 1000 and one remote item of 5000 bytes
                // the answer is true; if every item is local it is false.
                for (SelectedItem item : items) {
                    if (MediaMetadataUtils.isUploadedWithoutLocalPath(item.item) && MediaMetadataUtils.getSize(item.item) > bytes) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void setResult(boolean result) {
                new DownloadTask(AndroidGetContentFromScreen.this, items).execute();
            }
        }, true, false, false);
    }

    /**
     * True only when some item needs a download and the connection provider reports no pending
     * actions. A list whose items all have local paths never takes this branch.
     */
    private boolean canSkipDownload(List<SelectedItem> items) {
        ScreenNavigator settings = Controller.getInstance().getConnectionProvider();
        return needsDownload(items) && !settings.hasPendingActions();
    }

    /**
     * Runs on the standard AsyncTask lifecycle. onPreExecute shows the progress dialog on the UI
     * thread, doInBackground resolves each item to a URI, onProgressUpdate advances the dialog,
     * and onPostExecute either returns the results or reports a failure.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, List<Uri>> {
        DialogHelper.DialogHandle progressDialog;
        final BaseScreen dialogOwner;
        final ScreenNavigator settings;
        final MessageResolver strings;
        final List<SelectedItem> items;

        public DownloadTask(BaseScreen dialogOwner, List<SelectedItem> items) {
            this.dialogOwner = dialogOwner;
            this.items = items;
            settings = Controller.getInstance().getConnectionProvider();
            strings = Controller.getInstance().getStorage();
        }

        @Override
        protected List<Uri> doInBackground(Void... voids) {
            // Sized for the best case, in which every item yields a URI.
            List<Uri> uris = new ArrayList<>(items.size());
            String logMsg = "Error while preparing item";

            for (int i = 0; i < items.size(); i++) {
                SelectedItem item = items.get(i);

                try {
                    // An existing local file is preferred; the network download is tried only when
                    // no local URI can be made.
                    Uri uri = getItemUri(item.item);
                    if (uri == null) {
                        uri = downloadItem(item);
                    }
                    if (uri != null) {
                        uris.add(uri);
                        // Publishes the item's position, not the count of successes. For example,
                        // with three items where the second fails, progress goes to 1 and then 3.
                        publishProgress(i + 1);
                    }
                } catch (Exception e) {
                    // A failure is logged and the loop moves on, so one bad item does not stop the
                    // others; that item simply has no URI in the list.
                    Logger.errorWithCause(TAG_LOG, () -> logMsg, e);
                }
            }

            return uris;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(List<Uri> uris) {
            progressDialog.dismiss();
            // The result is all or nothing. For example, with 3 items and only 2 URIs, the failure
            // message is shown and the screen stays open without setting a result.
            if (uris.size() != items.size()) {
                settings.showMessage(strings.getString("get_content_preparing_failed_message"));
            } else {
                returnResults(uris);
            }
        }

        @Override
        protected void onPreExecute() {
            DialogHelper dialogs = PlatformLocator.getDialogs();
            String msg = strings.getString("get_content_preparing_message");
            DialogHelper.DialogOptions options = new DialogHelper.DialogOptions();
            // Not cancelable through the usual dialog dismissal, but tapping it runs cancelTask.
            options.cancelable = false;
            // Sets iconResId to the number of selected items.
            options.iconResId = items.size();
            options.message = msg;
            options.onClick = () -> cancelTask();
            options.dismissOnTap = true;
            progressDialog = dialogs.showProgress(dialogOwner, options);
        }

        private void cancelTask() {
            // Interrupts the background work. After an AsyncTask is cancelled, onPostExecute is
            // not called, so returnResults is not reached.
            cancel(true);
        }

        /**
         * A blank path from the downloader yields null, which doInBackground treats as a failed
         * item.
         */
        private Uri downloadItem(SelectedItem item) {
            String logMsg = "downloading item " + item;
            Logger.info(TAG_LOG, () -> logMsg);
            String path = createTransfer(item).download();

            if (StringUtil.isNotBlank(path)) {
                return getFileUri(new File(path));
            }
            return null;
        }

        /**
         * Chooses the downloader from the media-type plugin of the record. "picture" uses
         * ItemPreviewDownloader, "video" uses RemoteUrlItem, and any other type uses
         * ItemFileDownloader. All three get the same table, temp dir, cache dir path and source.
         * The plugin's source must be a MediaSyncSource for the cast to succeed.
         */
        private ItemDownloader createTransfer(SelectedItem item) {
            Record fsItem = item.item;
            MediaSyncSource source = (MediaSyncSource) item.plugin.getSource();

            String type = MediaTypePluginManager.getPlugin(MediaMetadataUtils.getMediaTypeColumn(fsItem)).getType();

            switch(type) {
                case "picture":
                    return new ItemPreviewDownloader(fsItem, source.getTable(), source.getTempDir(),
                            getCacheDir2().getPath(), source);
                case "video":
                    return new RemoteUrlItem(fsItem, source.getTable(), source.getTempDir(),
                            getCacheDir2().getPath(), source);
                default:
                    return new ItemFileDownloader(fsItem, source.getTable(), source.getTempDir(),
                            getCacheDir2().getPath(), source);
            }
        }

        /**
         * The application cache directory, created first if it does not exist yet.
         */
        private File getCacheDir2() {
            return ensureDirectory(AndroidGetContentFromScreen.this.getApplicationContext().getCacheDir());
        }

        private File ensureDirectory(File dir) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }
    }

    /**
     * Returns null for a file that is not on disk, so a stale path counts as "no local copy" and
     * leads to a download.
     */
    private Uri getFileUri(@NonNull File file) {
        if(file.exists()) {
            return new AndroidMediaUtils(this).getUriForFile(file);
        }
        return null;
    }

    /**
     * Pictures take their file from the local-path column and every other type from the item path.
     * A blank path gives null, which makes doInBackground download the item.
     */
    private Uri getItemUri(Record item) {
        String path;
        if (MediaMetadataUtils.getMediaTypeColumn(item).equals("picture")) {
            path = MediaMetadataUtils.getLocalPath(item);
        } else {
            path = MediaMetadataUtils.getItemPath(item);
        }
        if (StringUtil.isNotBlank(path)) {
            File file = new File(path);
            return getFileUri(file);
        } else {
            return null;
        }
    }


    /**
     * A single URI in single-select mode goes into the intent data. Any other case builds
     * ClipData, with the first URI creating it and the rest added as items; for example, three
     * URIs make one ClipData with three items. An empty list leaves the clip data null.
     */
    private void returnResults(List<Uri> uris) {
        Intent intent = new Intent();
        if (uris.size() == 1 && !isMultiSelect()) {
            intent.setData(uris.get(0));
        } else {
            ClipData data = null;
            for (Uri uri : uris) {
                if (data == null) {
                    data = ClipData.newRawUri(null, uri);
                } else {
                    data.addItem(new ClipData.Item(uri));
                }
            }
            intent.setClipData(data);
        }

        // Lets the calling app read the returned content URIs without holding storage permission
        // itself.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void returnToSplash() {
        // Sets the CLOSE_MAIN_SCREEN_ON_RESUME global property before navigating to the splash
        // screen.
        Controller.getInstance().getGlobalProperties().put(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME, "");
        Controller.getInstance().getConnectionProvider()
            .goToScreen(Controller.ScreenID.SPLASH_SCREEN_ID);
        // Set after navigating, so the next resume with credentials still pending finishes this
        // screen rather than redirecting again.
        loginTriggered = true;
    }

    private MessageResolver getStrings() {
        return Controller.getInstance().getStorage();
    }

    // --------------------------------------------------------- Inner classes

    private abstract class FilteredPagerAdapter extends FragmentPagerAdapter {
        /**
         * Media type passed to createGalleryFragment; subclasses fix it to "picture" or "video".
         */
        private final String mediaType;

        /**
         * Shows a single gallery page limited to one media type. Its page count of 1 makes
         * initViews hide the tab strip.
         */
        public FilteredPagerAdapter(FragmentManager fm, String mediaType) {
            super(fm);
            this.mediaType = mediaType;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each call creates a new fragment and, through configureGrid, registers it in
                    // thumbnailViews.
                    return createGalleryFragment(mediaType);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getStrings().getString("sourcepagerview_gallery");
                default:
                    return null;
            }
        }
    }

    /**
     * Unfiltered two-page pager: the gallery at position 0 and documents at position 1, each
     * titled from the localized strings.
     */
    private class SourcePagerAdapter extends FragmentPagerAdapter {

        public SourcePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return createGalleryFragment(null);
                case 1:
                    return createDocsFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getStrings().getString("sourcepagerview_gallery");
                case 1:
                    return getStrings().getString("sourcepagerview_docs");
                default:
                    return null;
            }
        }

    }

    private class PicturePagerAdapter extends FilteredPagerAdapter {

        public PicturePagerAdapter(FragmentManager fm) {
            super(fm, "picture");
        }
    }

    private class VideoPagerAdapter extends FilteredPagerAdapter {

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm, "video");
        }
    }

    /**
     * Base fragment for every grid on this screen. setHasOptionsMenu lets it add a search item,
     * and it carries the optional single-tap listener that SelectionController calls.
     */
    public static abstract class GetContentFromThumbnailsGridView extends AndroidChronologicalSourceView {

        private OnItemSelectedListener itemSelectedListener;

        public GetContentFromThumbnailsGridView() {
            super();
            setHasOptionsMenu(true);
        }

        @Override
        protected FullSourceViewController createController() {
            // The controller casts this view back to the grid type, so only these fragments may be
            // passed to SelectionController.
            return new SelectionController(this, Controller.getInstance());
        }

        /**
         * An active search with no hits gets the search empty view. When the bandwidth saver
         * status is 0, a loading placeholder is shown instead. Any other status shows the
         * localized empty message with the plugin label and tags the view as empty.
         */
        @Override
        protected void fillEmptyView(ViewGroup emptyView) {
            if (getController().isSearchFilterApplied()) {
                inflateSearchEmptyView(emptyView);
            } else {
                boolean alwaysDownloadThumbsBandwidth = controller.getConfiguration()
                    .getBandwidthSaverStatus() == 0;
                if (alwaysDownloadThumbsBandwidth) {
                    inflateLoadingPlaceholder(messageResolver.getString("loading_string"),
                        getPlaceholderImageResource(), emptyView);
                } else {
                    String msg = getEmptyMessage();
                    inflateBigPlaceholder(msg, "", getPlaceholderImageResource(),
                        emptyView);
                    // mark this as an empty source view
                    emptyView.setTag(defaultEmptyTag);
                }
            }
        }

        private String getEmptyMessage() {
            // The localized template receives the plugin label through String.format.
            return String.format(messageResolver.getString("get_content_empty_page"), getRefreshablePlugin().getLabel());
        }

        @Override
        public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.menu_get_content_from_fragment, menu);
            MenuItem searchItem = menu.findItem(R.id.menuid_search);

            if (searchItem != null) {
                // The search view comes from the inflated menu item; setupSearchView ignores a
                // null view.
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                setupSearchView(searchView);
            }
        }

        private void setupSearchView(SearchView searchView) {
            if (searchView != null) {
                // The hint replaces ${SOURCE} with the plugin URI with its words capitalized.
                searchView.setQueryHint(Controller
                    .getInstance()
                    .getStorage()
                    .getString("search_hint")
                    .replace("${SOURCE}", StringUtil.capitalizeWords(getRefreshablePlugin().getUri()))
                );
                searchView.setOnQueryTextListener(
                    new DelayedSearchListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        Activity containerActivity = getContainerActivity();
                        if (containerActivity != null) {
                            containerActivity.runOnUiThread(() -> dispatchQuery(query));
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning false leaves submit handling to the SearchView's default
                        // behaviour.
                        return false;
                    }
                }));
            }

        }

        private void dispatchQuery(String query) {
            // The controller may not exist yet, so a query that arrives early is ignored.
            if (getController() != null) {
                getController().onValue(query);
            }
        }

        public OnItemSelectedListener getOnItemSelectedListener() {
            return itemSelectedListener;
        }

        public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
            this.itemSelectedListener = itemSelectedListener;
        }
    }

    public static class GalleryFragment extends GetContentFromThumbnailsGridView {
        public GalleryFragment() {
            super();
        }

        @Override
        protected int getRefreshablePluginId() {
            return 2048;
        }

        /**
         * Gallery items are shown as a grid of thumbnails.
         */
        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.Grid;
        }

    }

    public static class DocsFragment extends GetContentFromThumbnailsGridView {
        public DocsFragment() {
            super();
        }

        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            // Documents are shown as a list rather than a grid.
            return ThumbnailsGridView.LayoutType.List;
        }

        @Override
        protected int getRefreshablePluginId() {
            return 256;
        }
    }

    /**
     * Receives the id of a tapped item; configureGrid sets it only in single-select mode.
     */
    private interface OnItemSelectedListener {
        void onItemSelected(Long itemId);
    }

    /**
     * Controller for the grid fragments. It builds a title from the selection across all tabs and
     * refreshes the activity menu whenever selection changes.
     */
    public static class SelectionController extends AndroidChronologicalFullViewController {

        private final GetContentFromThumbnailsGridView gridView;

        public SelectionController(FullSourceView mView, Controller controller) {
            super(mView, controller);
            gridView = (GetContentFromThumbnailsGridView)mView;
        }

        @Override
        protected String getTitle() {
            // The container activity must be this screen for the cast and for the total selection
            // count.
            AndroidGetContentFromScreen screen = (AndroidGetContentFromScreen) gridView.getContainerActivity();
            int count = screen.getTotalSelectedItemsCount();
            String select = !screen.isMultiSelect() ? strings.getString("actionbar_select_item")
                    : strings.getString("actionbar_select_items");
            // For example, with two items selected across both tabs, ${N} in the
            // actionbar_items_selected text becomes "2". With none selected, the prompt is the
            // singular or plural select text, depending on isMultiSelect.
            String selected = StringUtil.replaceAllOccurrences(strings.getString("actionbar_items_selected"), "${N}",
                Integer.toString(count));
            return count > 0 ? selected : select;
        }

        @Override
        protected void onMultiSelectEntered() {
            // Invalidating the options menu makes the activity rebuild its menu after the
            // selection state changes.
            super.onMultiSelectEntered();
            ((Fragment)gridView).getActivity().invalidateOptionsMenu();
        }

        @Override
        public void refreshSelection() {
            super.refreshSelection();
            ((Fragment)gridView).getActivity().invalidateOptionsMenu();
        }

        @Override
        public void handleClick(ThumbnailView view) {
            // In single-select mode the listener fires first and starts the download path for the
            // tapped item.
            if (gridView.getOnItemSelectedListener() != null) {
                gridView.getOnItemSelectedListener().onItemSelected(view.getItemId());
            }
            // An unselected item is selected. A tap on an already selected item falls through to
            // the default click handling.
            if (!isItemSelected(view))
                selectItem(view.getItemId());
            else
                super.handleClick(view);
        }
    }
}

/*
 * Base for grid screens that show the family source, with subclasses naming the source. When the
 * grid is empty it fills the container with a search-empty view, a loading placeholder or an empty
 * placeholder, chosen from the search query, the family item count and the plugin's sync state.
 * Cursor updates are posted to the UI thread and swapped into the adapter, and section labels are
 * built as timeframe buckets from a timestamp field. The controller is created lazily, the layout
 * menu item is always hidden, and a menu entry switches on multi-select mode.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;

import org.jetbrains.annotations.NotNull;

import app.family.FamilyPlugin;
import app.family.SessionMonitor;
import app.gallery.CursorAdapter2;
import app.gallery.ItemSectionProvider;
import app.gallery.MediaMetadataAdapter;
import app.gallery.TimeframeBucket;
import app.plugins.SyncSource;

public abstract class AndroidFamilyView extends AndroidThumbnailsGridView implements SessionMonitor {
    /**
     * Inflates the big placeholder into containerView, hides the text label and shows the progress
     * bar; the empty placeholder below does the reverse.
     */
    private void showLoadingPlaceholder(String title, int placeholderIcon, ViewGroup containerView) {
        Activity currentActivity = getContainerActivity();

        View.inflate(currentActivity, R.layout.vwsourceviewplaceholderbig, containerView);

        TextView lblTitle = (TextView) containerView.findViewById(R.id.sourceviewplaceholder_lblTitle);
        lblTitle.setText(title);

        TextView lblPlaceholder = (TextView) containerView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        lblPlaceholder.setVisibility(View.GONE);

        ImageView img = (ImageView) containerView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        img.setImageResource(placeholderIcon);

        ProgressBar progressBar = containerView.findViewById(R.id.sourceview_loading_progressbar);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as the loading placeholder, but shows the text label and hides the progress bar.
     */
    private void showEmptyPlaceholder(String title, String text, int placeholderIcon, ViewGroup containerView) {
        Activity currentActivity = getContainerActivity();

        View.inflate(currentActivity, R.layout.vwsourceviewplaceholderbig, containerView);

        TextView lblTitle = (TextView) containerView.findViewById(R.id.sourceviewplaceholder_lblTitle);
        lblTitle.setText(title);

        TextView lblPlaceholder = (TextView) containerView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        lblPlaceholder.setVisibility(View.VISIBLE);
        lblPlaceholder.setText(text);

        ImageView img = (ImageView) containerView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        img.setImageResource(placeholderIcon);

        ProgressBar progressBar = containerView.findViewById(R.id.sourceview_loading_progressbar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Suffix used to pick the source-specific placeholder title and text strings.
     */
    protected abstract String getSourceName();

    @Override
    protected int getLayoutResId() {
        return R.layout.frafamilyfullsource;
    }

    @Override
    protected void fillEmptyView(ViewGroup viewGroup) {
        if (getController().hasSearchQuery()) {
            inflateSearchEmptyView(viewGroup);
        } else {
            // The secondary icon's value is cast to Integer and used as a drawable resource id.
            int placeholderIconId = (Integer) customization
                    .getSecondaryIcon(getRefreshablePluginId()).getValue();
            // The loading placeholder appears only when there are no family items and a sync is
            // running: count 0 while syncing shows loading, count 0 while idle shows the empty
            // text, and count 5 while syncing also shows the empty text.
            if (FamilyHelper.getInstance().getItemsCount() > 0 || !isSyncInProgress()) {
                showEmptyPlaceholder(
                        messageResolver.getStringForSuffix("source_placeholder_fullview_family_title", getSourceName()),
                        messageResolver.getStringForSuffix("source_placeholder_fullview_family_text", getSourceName()),
                        placeholderIconId,
                        viewGroup);
            } else {
                showLoadingPlaceholder(
                        messageResolver.getString("loading_string"),
                        placeholderIconId,
                        viewGroup);
            }
            // The tag is set only for the non-search placeholders, not for the search-empty view.
            viewGroup.setTag(defaultEmptyTag);
        }
    }

    private boolean isSyncInProgress() {
        return getRefreshablePlugin().isSyncing();
    }

    protected MediaMetadataAdapter.SectionFactory createLoaderFactory(String orderField) {
        // The factory captures orderField, so each record's section is built from that field's
        // timestamp.
        return (r) -> AndroidFamilyView.this.buildLoader(orderField, r);
    }

    private ItemSectionProvider.SectionLabel buildLoader(String orderField, Record record) {
        // The field index is looked up by name for each record.
        int columnIndex = record.getFieldIndex(orderField);
        Long timestamp = record.getLongField(columnIndex);

        return new TimeframeBucket(messageResolver, timestamp);
    }

    /**
     * Null until set and again after onDestroy; updateAdapterCursor then does nothing.
     */
    protected CursorAdapter2 adapter;

    private void updateAdapterCursor(Cursor cursor) {
        if (adapter != null) {
            try {
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            } catch (Throwable t) {
                Logger.errorWithCause("AndroidFamilyView", "Error while updating metadata", t);
            }
        }
    }

    public void updateMetadata(final Cursor cursor) {
        if (Logger.isLoggable(Logger.TRACE)) {
            Logger.trace("AndroidFamilyView", "updateMetadata");
        }
        // A closed cursor is dropped; a null cursor is not rejected and is passed on to the
        // adapter.
        if (cursor != null && cursor.isClosed()) {
            Logger.error("AndroidFamilyView", "Metadata cursor is closed, view will not be updated");
            return;
        }

        // Posted through runOnUIThread, so the adapter is changed on the UI thread whatever thread
        // calls this.
        runOnUIThread(() -> updateAdapterCursor(cursor));
    }

    @Override
    public ThumbnailsGridViewController getController() {
        // Created on first use and reused after that.
        if (thumbnailsController == null) {
            thumbnailsController = createController();
        }
        return thumbnailsController;
    }

    public FamilyPlugin getFamilyPlugin() {
        // Looked up through the app's source manager on each call rather than kept in a field.
        return AppInitializer.fromContext(getContainerActivity()).getSourceManager().getFamilyPlugin();
    }

    @Override
    public SyncSource getRefreshablePlugin() {
        return getFamilyPlugin();
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }


    @Override
    protected void showLayoutMenuItem() {
        // Always hidden; onPrepareOptionsMenu calls this after the parent, so it overrides
        // whatever the parent set.
        layoutMenuItem.setVisible(false);
    }

    @Override
    public boolean onBackPressed() {
        if (thumbnailsController == null) {
            // Before any controller exists it returns false, leaving Back to the caller; otherwise
            // onBackPressed2 decides.
            return false;
        } else {
            return thumbnailsController.onBackPressed2();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter makes later updateMetadata calls do nothing.
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Logger.isLoggable(Logger.DEBUG)) {
            Logger.debug("AndroidFamilyView", " Selected menu item " + item.getTitle());
        }
        //take action based on the selected menu item
        switch (item.getItemId()) {
            case R.id.menuid_enter_multiselect:
                // Switches the controller into multi-select mode; the item is then reported as
                // handled by returning true.
                thumbnailsController.postMultiSelectMode(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        showLayoutMenuItem();
    }

    @Override
    public void reportSessionToMonitor() {

    }
}
